four <- twice(2)
