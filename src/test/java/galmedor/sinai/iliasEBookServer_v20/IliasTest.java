/*
 * Checks file handling in the remote repository over WebDAV and the SOAP queries, against the
 * server at HOST. The file test works inside a prueba directory that it creates under /webdav;
 * finally removes that directory and closes the session, so a failed assertion leaves no directory
 * behind.
 */
package galmedor.sinai.iliasEBookServer_v20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/**
 * Repositorio remoto (WebDAV) y consultas SOAP, contra el sustituto de ILIAS.
 */
public class IliasTest 
{
	static final String HOST = "http://127.0.0.1:8089";
	static final String END_POINT = HOST + "/server.php";
	
	@Test
	public void managesFilesInTheRemoteRepository() throws Exception
	{
		// docencia is passed as the SOAP client, and the session returned by open is stored with
		// setClient so every later call uses it.
		RemoteRepository remoRepo = new RemoteRepository( new Host( HOST ), END_POINT, "docencia", false );
		remoRepo.setClient( remoRepo.open( "alumno", "secreto" ) );
		remoRepo.createDirectory( HOST + "/webdav", "prueba" );
		try
		{
			remoRepo.uploadResource( "stubs/ilias/webdav/109649/a.pdf", HOST + "/webdav/prueba/" );
			remoRepo.moveResource( HOST + "/webdav/prueba/a.pdf", HOST + "/webdav/prueba/tema1.pdf" );
			// listDirectory takes the host and the server path as separate arguments, and it
			// returns paths without the host.
			assertEquals( Arrays.asList( "/webdav/prueba/tema1.pdf" ), remoRepo.listDirectory( HOST, "/webdav/prueba/" ) );
			remoRepo.deleteResource( HOST + "/webdav/prueba", "tema1.pdf" );
			assertEquals( Collections.emptyList(), remoRepo.listDirectory( HOST, "/webdav/prueba/" ) );
		}
		finally
		{
			remoRepo.deleteResource( HOST + "/webdav", "prueba" );
			remoRepo.close();
		}
	}
	
	@Test
	public void givesTheUsersGroups() throws Exception
	{
		String groups = new Soap( "alumno", "secreto", END_POINT ).getGroupsForUser( 7 );
		// The groups string is also the failure message, so a mismatch shows the whole reply.
		assertTrue( groups, groups.contains( "<rows><row><column>300</column><column>Grupo de practicas</column></row></rows>" ) );
	}
	
	@Test( expected = SoapIliasAccessException.class )
	public void refusesAWrongPassword() throws Exception
	{
		// This is the four-argument form, naming client docencia; a wrong password must end in
		// SoapIliasAccessException.
		new Soap( "alumno", "incorrecta", END_POINT, "docencia" ).getCoursesForUser( 7 );
	}
}
