stream ru/kino
