-- Run as root on MariaDB or MySQL: mariadb < src/main/resources/schema.sql
-- Makes the database and the user that db.properties names, and the tables that dao.Dao uses.
CREATE DATABASE IF NOT EXISTS gprs DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'gprs'@'localhost' IDENTIFIED BY 'gprs';
CREATE USER IF NOT EXISTS 'gprs'@'127.0.0.1' IDENTIFIED BY 'gprs';
GRANT ALL PRIVILEGES ON gprs.* TO 'gprs'@'localhost';
GRANT ALL PRIVILEGES ON gprs.* TO 'gprs'@'127.0.0.1';
USE gprs;

-- A device names its station; Dao looks the code up by the end of that name.
CREATE TABLE IF NOT EXISTS check_list_station (
	code VARCHAR(32) NOT NULL PRIMARY KEY,
	name VARCHAR(100) NOT NULL
);

-- One row a station, replaced by each update.
CREATE TABLE IF NOT EXISTS Total_List (
	code VARCHAR(32) NOT NULL PRIMARY KEY,
	un_in VARCHAR(100),
	total VARCHAR(100),
	update_time DATETIME
);

-- Adds a station: its row, and its skate_<code> table that holds the records it uploads.
DELIMITER //
CREATE PROCEDURE IF NOT EXISTS add_station(IN station_code VARCHAR(32), IN station_name VARCHAR(100))
BEGIN
	INSERT INTO check_list_station VALUES (station_code, station_name);
	SET @create_skate = CONCAT('CREATE TABLE skate_', station_code, ' (',
		'time VARCHAR(32) NOT NULL, ID VARCHAR(32) NOT NULL, ',
		'data1 VARCHAR(100), data2 VARCHAR(100), data3 VARCHAR(100), ',
		'data4 VARCHAR(100), data5 VARCHAR(100), data6 VARCHAR(100))');
	PREPARE create_skate FROM @create_skate;
	EXECUTE create_skate;
	DEALLOCATE PREPARE create_skate;
END//
DELIMITER ;
