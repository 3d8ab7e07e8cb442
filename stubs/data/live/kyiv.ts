stream live/kyiv
