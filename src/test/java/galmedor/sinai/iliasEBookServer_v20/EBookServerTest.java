/*
 * Runs end-to-end checks of synchronization, listings, the download directory and the database
 * against the server at COURSE and the database named in CONFIG. Each test starts and ends with
 * clean, which removes the course 109649 rows from course, resource and student_course and deletes
 * the downloaded files, so no test sees another's results. tearDown also puts back the server tree
 * from ORIGINAL. The helpers rows and local turn query results into comparable strings and map
 * course-relative names to download paths.
 */
package galmedor.sinai.iliasEBookServer_v20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Sincronizacion, listados, repositorio local y base de datos, contra MariaDB y el sustituto de ILIAS.
 */
public class EBookServerTest 
{
	/**
	 * Both setUp and the tests that call Main read this path, so the tests and the code under test
	 * share one database, host and download directory.
	 */
	static final String CONFIG = "src/main/resources/config.xml";
	static final String COURSE = "http://127.0.0.1:8089/webdav/109649/";
	/**
	 * Files under this path are uploaded back to COURSE in tearDown, and their contents are
	 * compared with the downloaded copies.
	 */
	static final String ORIGINAL = "stubs/ilias/webdav/109649/";
	
	ReadFileConfigXML _config;
	DataBase _db;
	RemoteRepository _remoRepo;
	
	@Before
	public void setUp() throws Exception
	{
		_config = new ReadFileConfigXML();
		_config.readFile( CONFIG );
		_db = new DataBase( _config.getLoginDB(), _config.getPasswordDB(), _config.getDriverDB() );
		_db.makeConnection( _config.getDbToConnect() );
		_remoRepo = new RemoteRepository( new Host( _config.getConnectHost() ), _config.getEndPointSOAP(), _config.getClientSOAP(), false );
		// tearDown and the tests that change the server tree use this session, so setClient must
		// run before any upload, move or delete.
		_remoRepo.setClient( _remoRepo.open( "alumno", "secreto" ) );
		clean();
	}
	
	@After
	public void tearDown() throws Exception
	{
		clean();
		// Deja el arbol del servidor como en stubs/ilias
		_remoRepo.deleteResource( COURSE, "c.txt" );
		_remoRepo.uploadResource( ORIGINAL + "a.pdf", COURSE );
		_remoRepo.uploadResource( ORIGINAL + "sub/b.txt", COURSE + "sub/" );
		// The connection is closed last because clean, just above, still runs statements on it.
		_db.closeConnection();
	}
	
	void clean() throws Exception
	{
		// Rows are removed by course id, so data for other courses in the same database is kept.
		_db.execute( "DELETE FROM course WHERE id=?", 109649 );
		_db.execute( "DELETE FROM resource WHERE idCourse=?", 109649 );
		_db.execute( "DELETE FROM student_course WHERE courseID=?", 109649 );
		// The order matters because File.delete removes a directory only when it is empty, so
		// sub/b.txt goes before sub and every file goes before 109649; for a missing file delete
		// just returns false.
		for( String file : new String[] { "109649/sub/b.txt", "109649/sub", "109649/a.pdf", "109649/c.txt", "109649" } )
			new File( _config.getPathDownloadFiles() + file ).delete();
	}
	
	/**
	 * Joins the columns of each row with single spaces, so path, directory and active give for
	 * example COURSE + "a.pdf 0 1"; a SQL NULL appears as the text null.
	 */
	List<String> rows( String statement ) throws Exception
	{
		ResultSet resQuery = _db.query( statement );
		List<String> rows = new ArrayList<String>();
		while( resQuery.next() )
		{
			String row = resQuery.getString( 1 );
			for( int i = 2; i <= resQuery.getMetaData().getColumnCount(); i++ )
				row += " " + resQuery.getString( i );
			rows.add( row );
		}
		return rows;
	}
	
	/**
	 * For example sub/b.txt becomes the download directory followed by 109649/sub/b.txt.
	 */
	Path local( String file )
	{
		return Path.of( _config.getPathDownloadFiles() + "109649/" + file );
	}
	
	@Test
	public void synchronizesTheUsersCourseAndPrintsItsResources() throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Main prints the listing to System.out, so the output goes to a buffer, and finally
		// restores the stream even when main throws.
		System.setOut( new PrintStream( printed ) );
		try
		{
			Main.main( new String[] { CONFIG, "alumno", "secreto", "registrado" } );
		}
		finally
		{
			System.setOut( out );
		}
		
		// After a finished run updating must read 0; the next test uses this flag to block a
		// resynchronization.
		assertEquals( Arrays.asList( "109649 Fundamentos de Programacion 0" ), rows( "SELECT id, name, updating FROM course" ) );
		// There is one row for each resource, including the course root and sub/, with directory 1
		// for paths ending in a slash and all four active.
		assertEquals( Arrays.asList( COURSE + " 1 1", COURSE + "a.pdf 0 1", COURSE + "sub/ 1 1", COURSE + "sub/b.txt 0 1" ),
				rows( "SELECT path, directory, active FROM resource ORDER BY path" ) );
		// Both the ILIAS login and the registered user get linked to the course.
		assertEquals( Arrays.asList( "alumno", "registrado" ), rows( "SELECT studentLogin FROM student_course ORDER BY studentLogin" ) );
		for( String file : new String[] { "a.pdf", "sub/b.txt" } )
		{
			assertEquals( Files.readString( Path.of( ORIGINAL + file ) ), Files.readString( local( file ) ) );
			assertEquals( _remoRepo.getLastModified( COURSE + file ), local( file ).toFile().lastModified() );
		}
		// The last two lines of log.txt must be the start and end entries for alumno, so nothing
		// may be logged after the synchronization ends.
		List<String> log = Files.readAllLines( Path.of( "log.txt" ) );
		assertTrue( log.get( log.size() - 2 ).contains( "alumno" ) && log.get( log.size() - 2 ).contains( "Inicio" ) );
		assertTrue( log.get( log.size() - 1 ).contains( "alumno" ) && log.get( log.size() - 1 ).contains( "Finaliza" ) );
		// The check uses endsWith because other output may come before the listing; the suffix
		// also fixes the listing order to path order.
		assertTrue( printed.toString().endsWith( COURSE + " (directorio)\n" + COURSE + "a.pdf (fichero)\n"
				+ COURSE + "sub/ (directorio)\n" + COURSE + "sub/b.txt (fichero)\n" ) );
		
		// The repository and server arguments are null here; checkFile works against the download
		// path, and it finds sub/b.txt but not c.txt, which this test never creates.
		LocalRepository localRepository = new LocalRepository( _config.getPathDownloadFiles(), null, null, false );
		assertTrue( localRepository.checkFile( "109649/sub/b.txt" ) );
		assertFalse( localRepository.checkFile( "109649/c.txt" ) );
	}
	
	@Test
	public void resynchronizesAKnownCourseOnlyWhenDueAndNotUpdating() throws Exception
	{
		// The open-connection count taken before the run is compared after it, to show that
		// synchronize leaves none of its own connections open.
		List<String> connected = rows( "SHOW GLOBAL STATUS LIKE 'Threads_connected'" );
		Main.synchronize( _config, "alumno", "secreto", "registrado" );
		String state = "SELECT path, active, lastModified FROM resource ORDER BY path";
		List<String> resources = rows( state );
		Thread.sleep( 1000 ); // Las fechas del servidor van en segundos
		assertEquals( connected, rows( "SHOW GLOBAL STATUS LIKE 'Threads_connected'" ) ); // No queda ninguna conexion abierta
		// These steps change the server: sub/b.txt gets new content, c.txt appears through an
		// upload followed by a move, and a.pdf is removed.
		Path changed = Files.createTempDirectory( "ebook" ).resolve( "b.txt" );
		Files.writeString( changed, "Cambiado" );
		_remoRepo.uploadResource( changed.toString(), COURSE + "sub/" );
		_remoRepo.uploadResource( changed.toString(), COURSE );
		_remoRepo.moveResource( COURSE + "b.txt", COURSE + "c.txt" );
		_remoRepo.deleteResource( COURSE, "a.pdf" );
		
		// With _timeToReload set to 1000 the course is not yet due, so the rows captured before
		// must stay the same.
		_config._timeToReload = 1000;
		Main.synchronize( _config, "alumno", "secreto", "registrado" );
		assertEquals( resources, rows( state ) );
		
		_config._timeToReload = 0;
		_db.execute( "UPDATE course SET updating=1 WHERE id=?", 109649 );
		Main.synchronize( _config, "alumno", "secreto", "registrado" );
		assertEquals( resources, rows( state ) );
		assertEquals( Files.readString( Path.of( ORIGINAL + "sub/b.txt" ) ), Files.readString( local( "sub/b.txt" ) ) );
		
		// Only when the course is due and updating is cleared are the changes applied: a.pdf keeps
		// its row with active 0, c.txt is added and both changed files are downloaded.
		_db.execute( "UPDATE course SET updating=0 WHERE id=?", 109649 );
		Main.synchronize( _config, "alumno", "secreto", "registrado" );
		assertEquals( Arrays.asList( COURSE + " 1", COURSE + "a.pdf 0", COURSE + "c.txt 1", COURSE + "sub/ 1", COURSE + "sub/b.txt 1" ),
				rows( "SELECT path, active FROM resource ORDER BY path" ) );
		assertEquals( "Cambiado", Files.readString( local( "sub/b.txt" ) ) );
		assertEquals( "Cambiado", Files.readString( local( "c.txt" ) ) );
		// After this run sub/b.txt is the only row with a lastModified value.
		assertEquals( Arrays.asList( COURSE + "sub/b.txt" ), rows( "SELECT path FROM resource WHERE lastModified IS NOT NULL" ) );
	}
	
	@Test
	public void listsOnlyTheActiveResources() throws Exception
	{
		EBookServer eBookServer = Main.synchronize( _config, "alumno", "secreto", "registrado" );
		// a.pdf is switched off directly in the table, so both listings must skip it and keep path
		// order.
		_db.execute( "UPDATE resource SET active=0 WHERE path=?", COURSE + "a.pdf" );
		List<String> expected = Arrays.asList( COURSE, COURSE + "sub/", COURSE + "sub/b.txt" );
		
		ArrayList<String> listResources = new ArrayList<String>();
		ArrayList<Integer> listTypesResources = new ArrayList<Integer>();
		eBookServer.listResourcesUser( listResources, listTypesResources );
		assertEquals( expected, listResources );
		// The types match listResources by index: 1 for each of the two directories and 0 for the
		// file.
		assertEquals( Arrays.asList( 1, 1, 0 ), listTypesResources );
		
		listResources.clear();
		// The course listing gets the course id as a string and its own types list, and it must
		// match the user listing.
		eBookServer.listResourcesCourse( "109649", listResources, new ArrayList<Integer>() );
		assertEquals( expected, listResources );
	}
	
	@Test
	public void runsParameterizedStatementsAndReconnectsAfterClose() throws Exception
	{
		// The open DataBase reconnects with server-side prepared statements, so
		// Prepared_stmt_count staying the same after execute shows that the insert's statement was
		// closed again.
		_db.makeConnection( _config.getDbToConnect() + "?useServerPrepStmts=true" ); // Sentencias preparadas en el servidor
		List<String> prepared = rows( "SHOW GLOBAL STATUS LIKE 'Prepared_stmt_count'" );
		_db.execute( "INSERT INTO student (login) VALUES (?)", "prueba" );
		assertEquals( prepared, rows( "SHOW GLOBAL STATUS LIKE 'Prepared_stmt_count'" ) );
		_db.closeConnection();
		// Both this plain read and the parameterized one below run after closeConnection, so they
		// check that the helper connects again.
		assertEquals( Arrays.asList( "prueba" ), rows( "SELECT login FROM student WHERE login='prueba'" ) );
		ResultSet resQuery = _db.query( "SELECT login FROM student WHERE login=?", "prueba" );
		assertTrue( resQuery.next() );
		// Deleting the inserted student lets later runs insert it again.
		_db.execute( "DELETE FROM student WHERE login=?", "prueba" );
	}
}
