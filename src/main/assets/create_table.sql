CREATE TABLE info (info_1 TEXT, info_2 TEXT);
CREATE TABLE orders (_id INTEGER PRIMARY KEY AUTOINCREMENT, order_id TEXT, product_id TEXT, completion_flg INTEGER DEFAULT 0);
