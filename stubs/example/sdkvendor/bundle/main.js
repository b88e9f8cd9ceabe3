// Placeholder game bundle served by the stand-in game server.
console.log("main.js");
