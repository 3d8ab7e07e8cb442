stream live/pershyi
