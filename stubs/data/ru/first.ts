stream ru/first
