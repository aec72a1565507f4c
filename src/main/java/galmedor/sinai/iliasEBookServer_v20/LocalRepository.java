package galmedor.sinai.iliasEBookServer_v20;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.Date;

import javax.xml.rpc.ServiceException;

import org.apache.jackrabbit.webdav.DavException;
import org.jdom.JDOMException;

public class LocalRepository
{
	private RemoteRepository _remoteRepo;
	private EBookServer _eBookServer;
	private String _path;
	private File _file;
	private String _separator;
	private String _separator2;
	private boolean _debug;
	
	public LocalRepository( String pathLocalRepository, RemoteRepository remoteRepository, EBookServer eBookServer, boolean debug )
	{
		_path = pathLocalRepository;
		_remoteRepo = remoteRepository;
		_eBookServer = eBookServer;
		_debug = debug;
		File f = new File( pathLocalRepository );
		if( !f.exists() )
			f.mkdir();
		
		// Separadores segun el sistema sea un Linux o un Windows
		if( pathLocalRepository.contains("/") ) // Linux
		{
			_separator = "/";
			_separator2 = "/";
		}
		else // Windows
		{
			_separator = "\\\\";
			_separator2 = "\\";
		}
	}
	
	
	public File open()
	{
		return new File( _path );
	}
	
	public void setFile(File newFile)
	{
		this._file = newFile;
	}
	
	public File getFile()
	{
		return _file;
	}
	
	public boolean checkFile( String file )
	{
		return new File( _path, file ).exists();
	}


	/**
	 * Sincroniza todos los recursos para un usuario.
	 * @param loginIlias
	 * @param passwordIlias
	 * @param completeHost
	 * @throws SQLException
	 * @throws ClassNotFoundException
	 * @throws IOException 
	 * @throws RemoteException 
	 * @throws JDOMException 
	 * @throws SoapIliasAccessException 
	 * @throws ServiceException 
	 * @throws DavException 
	 * @throws NoSuchAlgorithmException 
	 */
	public void synchronizeAll(String loginIlias, String passwordIlias, String completeHost) throws SQLException, ClassNotFoundException, IOException, RemoteException, JDOMException, SoapIliasAccessException, ServiceException, DavException, NoSuchAlgorithmException 
	{
		this._eBookServer.connect( loginIlias, passwordIlias ); // Conectar con los servicios del EbookServer (soap - database)
		writeLog("Usuario: " + loginIlias + " :" + new Date() + " : Inicio obtener cursos usuario");
		this._eBookServer.recordCoursesForUser( completeHost, this._path ); // Indexar el contenido del servidor ILIAS (cursos y recursos). Crear directorios
		writeLog("Usuario: " + loginIlias + " :" + new Date() + " : Finaliza obtener cursos usuario");
	}
	
	
	/****************************************************
	 * Escribe una linea en el log.txt de la aplicacion *
	 * @param texto
	 ****************************************************/
	public void writeLog( String texto )
	{
		FileWriter fichero = null;
        PrintWriter pw = null;
        try
        {
        	fichero = new FileWriter("log.txt",true);
            pw = new PrintWriter(fichero);
            pw.println( texto );
           } catch (Exception e) {
              e.printStackTrace();
           } finally {
              try {
              // En el finally se asegura que se cierra el fichero.
              if (null != fichero)
                 fichero.close();
              } catch (Exception e2) {
                 e2.printStackTrace();
              }
        }
	}
}
