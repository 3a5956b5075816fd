-- The adapter's database and user (spring.datasource in application.yml).
CREATE DATABASE IF NOT EXISTS ovirt_adapter CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'adapter'@'localhost' IDENTIFIED BY 'adapter';
CREATE USER IF NOT EXISTS 'adapter'@'127.0.0.1' IDENTIFIED BY 'adapter';
GRANT ALL ON ovirt_adapter.* TO 'adapter'@'localhost';
GRANT ALL ON ovirt_adapter.* TO 'adapter'@'127.0.0.1';
