CREATE DATABASE IF NOT EXISTS inparanoid_data;
CREATE TABLE IF NOT EXISTS inparanoid_data.super_clust
(
	super_id INT,
	species VARCHAR(100),
	gene VARCHAR(100)
);
CREATE USER IF NOT EXISTS 'inparanoid-read-user'@'localhost' IDENTIFIED BY 'YOUR_DB_PASSWORD';
GRANT SELECT ON inparanoid_data.super_clust TO 'inparanoid-read-user'@'localhost';
