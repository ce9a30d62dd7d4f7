document.title = "game 1";
