-- Tablas de la base de datos de recursos que lee y escribe EBookServer
CREATE TABLE IF NOT EXISTS student (
	login VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS course (
	id INT PRIMARY KEY,
	path VARCHAR(1000),
	name VARCHAR(255),
	updating INT,
	lastModified TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS resource (
	path VARCHAR(1000),
	idCourse INT,
	directory INT,
	active INT,
	updating INT,
	lastModified TIMESTAMP NULL
);

CREATE TABLE IF NOT EXISTS student_course (
	studentLogin VARCHAR(255),
	courseID INT
);
