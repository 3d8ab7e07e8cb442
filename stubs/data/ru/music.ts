stream ru/music
