// The button needs the app's bridge; without it there is nothing to go back to.
if (typeof eT4StageAppApi === "undefined") {
    document.getElementById("home").style.display = "none";
}
