stream live/news
