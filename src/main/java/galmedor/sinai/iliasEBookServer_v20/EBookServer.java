package galmedor.sinai.iliasEBookServer_v20;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.security.NoSuchAlgorithmException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.xml.rpc.ServiceException;

import org.apache.jackrabbit.webdav.DavException;
import org.apache.jackrabbit.webdav.property.DavPropertyName;
import org.apache.jackrabbit.webdav.property.DefaultDavProperty;
import org.jdom.JDOMException;

public class EBookServer 
{
	Host _host;
	RemoteRepository _remoRepo;		// Se accede al repositorio a traves de este atributo
	DataBase _db;					// Se usa este atributo para realizar consultas sobre la base de datos de resources
	String _connectHost;			// Host usado para conectar con el repositorio ILIAS
	String _onlyPath;				// Path sobre el host para acceder a los recursos (e.g. webdav/courses)
	String _loginIlias;				// Login usado para conectar con el servidor ILIAS
	String _passwordIlias;			// Password	usado para conectar con el servidor ILIAS
	String _loginDB;				// Login	para conectar con la base de datos de recursos
	String _passwordDB;				// Password para conectar con la base de datos de recursos
	String _driverDB;				// Driver de la BD (MySQL)
	String _dbToConnect;			// URL de conexion de la BD
	float _timeToReload;
	boolean _debug;					// Activacion de los mensajes de depuracin
	String _userRegistered;			// Usuario al que tambien se asocian los cursos en la tabla student_course
	
	public EBookServer( String connectHost, String onlyPath, String loginDB, String passwordDB, String driverDB, String dbToConnect,
						String endPointSOAP, String clientSOAP, float timeToReload, boolean debug, String userRegistered )
	{
		_host = new Host(connectHost);
		_remoRepo = new RemoteRepository( _host, endPointSOAP, clientSOAP, debug );
		_loginDB = loginDB;
		_passwordDB = passwordDB;
		_onlyPath = onlyPath;
		_connectHost = connectHost;
		_driverDB = driverDB;
		_db = new DataBase( _loginDB, _passwordDB, _driverDB );
		_dbToConnect = dbToConnect;
		_timeToReload = timeToReload;
		_debug = debug;
		_userRegistered = userRegistered;
	}
	
	/**
	 * Conecta con el usuario _login y password, para obtener el objeto IliasClient necesario para realizar peticiones SOAP
	 * Tambien conecta con la base de datos para comprobar si el usuario ya existe
	 * @param loginIlias	- Login a utilizar en la conexion, coincide con el nombre NIF del usuario en ILIAS
	 * @param passwordIlias	- Password para la conexion con ILIAS
	 * @throws SQLException 
	 * @throws ClassNotFoundException 
	 * @throws NoSuchAlgorithmException 
	 */
	public void connect(String loginIlias, String passwordIlias) throws SQLException, ClassNotFoundException, NoSuchAlgorithmException
	{
		this._loginIlias = loginIlias;
		this._passwordIlias = passwordIlias;
		_remoRepo.setClient( _remoRepo.open( this._loginIlias, this._passwordIlias ) ); 
		_db.makeConnection( _dbToConnect );
		ResultSet resQuery = _db.query("SELECT * FROM student WHERE login=?", _loginIlias);
		// Comprobacion de si el usuario "_login" ya existe en la tabla student de la base de datos
		if( !resQuery.next() )  
		{
			if( _debug ) System.out.println("El alumno NO existia");
		}
		else
		{
			if( _debug ) System.out.println("El alumno ya existia");
		}
		
		_db.closeConnection();
	}
	

	/*****************************************************************************************
	 * Graba en la base de datos los cursos al que pertenece uno de los usuarios del sistema * 
	 * **************************************************************************************/
	public void recordCoursesForUser( String completeHost, String path ) throws IOException, RemoteException, SoapIliasAccessException, JDOMException, ServiceException, SQLException, ClassNotFoundException, DavException
	{	
		boolean exist;
		ResultSet resQuery;
		_db.makeConnection( _dbToConnect );
		
		ArrayList<String> allCourses = _remoRepo.getCourses();
		ArrayList<String> courses = new ArrayList<String>();
		String course;
		for( int i = 0; i < allCourses.size(); i++ )
		{
			course = allCourses.get(i);
			if( course.equals("109649") )
				courses.add( course );
		}
		
		
		for( int i = 0; i < courses.size(); i++ )
		{
			exist = false;
			course = courses.get(i);
			if( _debug ) System.out.println("Para el curso: " + course );
			resQuery = _db.query("SELECT * FROM course WHERE id='" + course + "'"); // Mirar en la tabla course si existe
			if( resQuery.next() )
				exist = true;
			if( exist )
			{
				if( _debug ) System.out.println("El curso: " + course + " existe en la base de datos");
				ResultSet resQueryIfUpdating = _db.query("SELECT * FROM course WHERE id=" + course + ";");
				resQueryIfUpdating.next();
				String updating = resQueryIfUpdating.getString("updating");
				if( updating.equals("0") ) // No este siendo modificado, actualizarlo
				{
					resQuery = _db.query("SELECT lastModified FROM course WHERE id='" + course + "'"); // Obtener la fecha de actualizacion del curso
					resQuery.next();
					Timestamp tsLastModified = resQuery.getTimestamp("lastModified");
					long lastModified = tsLastModified.getTime();
					long timePermitted = System.currentTimeMillis();
					float difference = ( ( ( timePermitted - lastModified ) / 1000F ) / 60F ) / 60F;
					if( difference > _timeToReload )
					{
						
						setUpdatingCourse( course );
						setUpdatingResourcesCourse( course );
						ArrayList<String> listResourcesIlias = new ArrayList<String>();
						ArrayList listTypesResourcesIlias = new ArrayList();
						getResourceOfACourse( _connectHost + _onlyPath + course + "/", "", listResourcesIlias, listTypesResourcesIlias );
						for( int m = 0; m < listResourcesIlias.size(); m++ )
							System.out.println( "Recurso: " + listResourcesIlias.get(m) + " es un " + listTypesResourcesIlias.get(m) );
						
						resQuery = _db.query("SELECT * FROM resource WHERE idCourse='" + course + "'");
						String tmpIlias, tmpBD;
						boolean find;
						ArrayList<String> resourcesBD = new ArrayList<String>();
						while( resQuery.next() )
							resourcesBD.add( resQuery.getString("path") );
						for( int j = 0; j < resourcesBD.size(); j++ )
						{
							tmpBD = resourcesBD.get(j);
							find = false;
							for( int k = 0; k < listResourcesIlias.size() && !find; k++ )
							{
								tmpIlias = listResourcesIlias.get(k);
								if( tmpIlias.equals( tmpBD ) )
								{
									find = true;
								}
							}
							if( find ) 
							{
								System.out.println("Sigue estando activo: " + tmpBD);
								_db.execute("UPDATE resource SET active=1,updating=1 WHERE path=?;", tmpBD); // Sigue estando activo, actualizo tabla resource
								
							}
							else
							{
								System.out.println("Ya no esta activo: " + tmpBD);
								_db.execute("UPDATE resource SET active=0,updating=0 WHERE path=?;", tmpBD); // Ya no esta activo, actualizo tabla resource
							}
						}
						
						// Miro que recursos hay nuevos
						for( int k = 0; k < listResourcesIlias.size(); k++ )
						{
							tmpIlias = listResourcesIlias.get(k);
							find = false;
							for( int p = 0; p < resourcesBD.size(); p++ )
							{
								tmpBD = resourcesBD.get(p);
								if( tmpBD.equals( tmpIlias ) )
								{
									find = true;
								}
							}
							if( !find )
							{
								System.out.println("Meto en la BD: INSERT INTO resource (idCourse,path,directory,active,updating) VALUES (" + course + ",'" + tmpIlias + "'," + listTypesResourcesIlias.get(k) + ",1,1);");
								_db.execute("INSERT INTO resource (idCourse,path,directory,active,updating) VALUES (" + course + ",?," + listTypesResourcesIlias.get(k) + ",1,1);", tmpIlias);
							}
						}
						updateFileSystem( course, completeHost, path );
						_db.execute("UPDATE course SET lastModified='" + new Timestamp( System.currentTimeMillis() ) + "' WHERE id =" + course + ";");
						unsetUpdatingCourse( course );
					}
					else
					{
						if( _debug ) System.out.println("No hace falta actualizar el curso: " + course);
					}
				}
 			}
			else // NUEVO
			{
				if( _debug ) System.out.println("El curso: " + course + " NO existe en la base de datos");
				System.out.println("Curso: " + this._remoRepo.getNameCourses( course ) );
				_db.execute("INSERT INTO course (id,path,name,updating) VALUES (" + course + ",?,?,1)", _connectHost + _onlyPath + course, this._remoRepo.getNameCourses(course)); // Insertar el nuevo curso
				ArrayList<String> allResourcesOfACourse = new ArrayList<String>();
				ArrayList allTypesResourcesOfACourse = new ArrayList();
				getResourceOfACourse( _connectHost + _onlyPath + course + "/", "", allResourcesOfACourse, allTypesResourcesOfACourse );
				for( int j = 0; j < allResourcesOfACourse.size(); j++ )
					_db.execute("INSERT INTO resource (path,idCourse,directory,active,updating) VALUES (?," + course + "," + allTypesResourcesOfACourse.get(j) + ",1,1);", allResourcesOfACourse.get(j));
				
				// Actualizar el sistema de ficheros a partir de la nueva informacion obtenida
				updateFileSystem( course, completeHost, path );
				
				unsetUpdatingCourse( course );
			}
			// Relacionamos el curso con el usuario.
			resQuery = _db.query("SELECT * FROM student_course WHERE studentLogin=? AND courseID=?", _loginIlias, course);
			if( !resQuery.next() )
				_db.execute("INSERT INTO student_course VALUES (?,?)", _loginIlias, course);
			// Relacionar el curso con el usuario registrado en la tabla student_course
			ResultSet resQueryRegistered = _db.query("SELECT * FROM student_course WHERE studentLogin='" + _userRegistered + "' AND courseID='" + course + "'");
			if( !resQueryRegistered.next() )
				_db.execute("INSERT INTO student_course VALUES ('" + _userRegistered + "'," + course + ")");
		}
		_db.closeConnection();
	}

	/**
	 * Actualiza el sistema de ficheros
	 * @throws SQLException 
	 * @throws ClassNotFoundException 
	 * @throws IOException 
	 * @throws MalformedURLException 
	 */
	public void updateFileSystem(String course, String completeHost, String path ) throws ClassNotFoundException, SQLException, MalformedURLException, IOException
	{
		// Obtener de la base de datos todos los recursos del curso
		ArrayList<String> listResources = new ArrayList<String>();
		ArrayList<Integer> listTypesResources = new ArrayList<Integer>();
		listResourcesCourse( course, listResources, listTypesResources );
		
		
		String ruta = "";
		for( int i = 0; i < listResources.size(); i++ )
		{
			if( _debug )
			{
				System.out.println("--------------");
				System.out.println("Recusro: " + listResources.get(i) + " - directorio = " + listTypesResources.get(i) );
			}
	    
			String [] partes = listResources.get(i).split(completeHost);
			String [] partesRuta = partes[1].split("/");
			ruta = "";
			for( int j = 0; j < partesRuta.length; j++ )
				ruta+=partesRuta[j] + "/"; 
			if( _debug ) System.out.println("La ruta queda: " + ruta );
	      
			/**** Descargar los ficheros no existentes y actualizar ****/
			File aux = new File( path + ruta );
			if( listTypesResources.get(i) == 1 ) // Es un directorio
			{
				if( !aux.exists() ) // NO existe
				{
					aux.mkdir();
				}
			}
			else // Es un fichero
			{
				if( aux.exists() ) // Ya existe
				{
					if( _debug ) System.out.println("Existe en local");
					long local = aux.lastModified();
					long remo = _remoRepo.getLastModified( listResources.get(i) );
					if( local != remo )
					{
						_remoRepo.downloadFile( listResources.get(i), path + ruta );
						callDB("UPDATE resource SET lastModified = CURRENT_TIMESTAMP,updating=1 WHERE path=?;", listResources.get(i));
					}
					else
						if( _debug ) System.out.println("No hace falta actualizar");
				}
				else // NO existe
				{
					if( _debug ) System.out.println("No existe en local");
					if( _debug ) System.out.println("VOY A BAJAR: " + listResources.get(i) + " en " + path + ruta);
					_remoRepo.downloadFile( listResources.get(i), path + ruta );
				}
			}
			if( listTypesResources.get(i) == 1 ) // Es un directorio, mandar ruta completa
				callDB("UPDATE resource SET updating = 0 WHERE path=?;", completeHost + ruta);
			else // Es un recurso, quitar ultima barra, para realizar consulta a BD
			{
				String rutaAux = completeHost + ruta;
				callDB("UPDATE resource SET updating = 0 WHERE path=?;", rutaAux.substring( 0, rutaAux.length() - 1 ));
			}
		}
	}

	/**
	 * Recibe dos listas vacias, y las rellena con los recursos de todos los cursos
	 * @param listResources - Lista vacia
	 * @param listTypesResources - Lista vacia
	 * @throws ClassNotFoundException 
	 * @throws SQLException
	 */
	public void listResourcesUser( ArrayList<String> listResources, ArrayList listTypesResources ) throws ClassNotFoundException, SQLException
	{
		_db.makeConnection( _dbToConnect );
		ResultSet resQuery = _db.query("SELECT * FROM student_course WHERE studentLogin=?", _loginIlias);
		ArrayList<String> listCourses = new ArrayList<String>();
		while( resQuery.next() )
			listCourses.add( resQuery.getString("courseID") );
		
		for( int i = 0; i < listCourses.size(); i++ ) // Cursos
		{
			resQuery = _db.query("SELECT * FROM resource WHERE idCourse=" + listCourses.get(i) + " AND active=1;");
			while( resQuery.next() )
			{
				listResources.add( resQuery.getString("path") );
				listTypesResources.add( resQuery.getInt("directory") );
			}
		}
		
		_db.closeConnection();
	}
	
	/**
	 * Obtiene un lista con todos los recursos de un curso
	 * @param course	- Curso del que obtener los recursos
	 * @throws ClassNotFoundException 
	 */
	public void listResourcesCourse( String course, ArrayList<String> listResources, ArrayList listTypesResources ) throws ClassNotFoundException, SQLException
	{
		_db.makeConnection( _dbToConnect );
		ResultSet resQuery = _db.query("SELECT * FROM resource WHERE idCourse='" + course + "' AND active=1;");
		while( resQuery.next() )
		{
			listResources.add( resQuery.getString("path") );
			listTypesResources.add( resQuery.getInt("directory") );
		}
		_db.closeConnection();
	}
	
	/**
	 * Introduce todos los recursos de un curso en una lista.
	 * @param resource	- Recurso dentro del cual se buscan otros recursos
	 * @param directory	- Directorio donde se encuentra el recurso
	 * @param resources	- Lista donde se guardan todos los recursos
	 * @throws IOException
	 */
	public void getResourceOfACourse( String resource, String directory, ArrayList<String> resources, ArrayList<Integer> typesResources ) throws IOException, DavException
	{
		Collection<DefaultDavProperty> properties = _remoRepo.resourceProperties( resource );
		if( properties != null )
		{
			String nameDirectory = " ";
			boolean isDirectory = false;
			DavPropertyName propertyDav;
			String propertyName;
			Iterator<DefaultDavProperty> iterator = properties.iterator();
			while( iterator.hasNext() ) // Por cada propiedad del recurso
			{
				DefaultDavProperty tmpProp = iterator.next();
				propertyDav = tmpProp.getName();
				propertyName = propertyDav.getName();
				if( propertyName.contains("getcontenttype") )
				{ 
					String value = tmpProp.getValue().toString();
					if( value.contains("directory") )
						isDirectory = true;
				}
			}
			System.out.println("El recurso :" + resource + " directorio: " + isDirectory);
			if( isDirectory ) // Es directorio
			{
				if( _debug ) System.out.println("Meto:" + resource);
				resources.add( resource );
				typesResources.add( 1 );
				String [] partsFile = resource.split("/");
				nameDirectory =  partsFile[partsFile.length - 1];
				String [] parts = resource.split(_connectHost);
				ArrayList<String> listResources = _remoRepo.listDirectory( _connectHost, parts[1] );
				Iterator<String> it = listResources.iterator();
				while( it.hasNext() )
				{
					String resourceTmp = _connectHost + it.next();
					if( directory.isEmpty() )
						getResourceOfACourse( resourceTmp, nameDirectory + "/", resources, typesResources );
					else
						getResourceOfACourse( resourceTmp, directory + nameDirectory + "/", resources, typesResources );
				}
			}
			else 
			{
				if( _debug ) System.out.println("Meto:" + resource);
				resources.add( resource );
				typesResources.add( 0 );
			}
		}
	}
	
	/**
	 * Realiza una peticion a la base de datos.
	 * @param statement	- Comando SQL para la BD
	 * @throws SQLException 
	 * @throws ClassNotFoundException 
	 */
	void callDB(String statement) throws SQLException, ClassNotFoundException
	{
		_db.makeConnection( _dbToConnect );
		_db.execute( statement );
	}
	
	private void callDB(String statement, Object... params) throws SQLException, ClassNotFoundException
	{
		_db.makeConnection( _dbToConnect );
		_db.execute( statement, params );
	}
	
	
	/**
	 * Pone el flag updating de un curso a 1
	 * 
	 * @param course
	 * @throws ClassNotFoundException 
	 * @throws SQLException 
	 * @throws SoapIliasAccessException 
	 * @throws RemoteException 
	 * @throws ServiceException 
	 * @throws IOException 
	 * @throws JDOMException 
	 */
	public void setUpdatingCourse( String course ) throws ClassNotFoundException, SQLException, JDOMException, IOException, ServiceException, RemoteException, SoapIliasAccessException
	{
		_db.execute("UPDATE course SET updating=1 WHERE id=" + course + ";");
	}
	
	
	/**
	 * Pone el flag updating de los recursos de un curso a 1
	 * 
	 * @param course
	 * @throws ClassNotFoundException 
	 * @throws SQLException 
	 * @throws SoapIliasAccessException 
	 * @throws RemoteException 
	 * @throws ServiceException 
	 * @throws IOException 
	 * @throws JDOMException 
	 */
	public void setUpdatingResourcesCourse( String course ) throws ClassNotFoundException, SQLException, JDOMException, IOException, ServiceException, RemoteException, SoapIliasAccessException
	{
		_db.execute("UPDATE resource SET updating=1 WHERE idCourse=" + course + ";");
	}
	
	/**
	 * Pone el flag updating de los recursos de un curso a 0
	 * 
	 * @param course
	 * @throws ClassNotFoundException 
	 * @throws SQLException 
	 * @throws SoapIliasAccessException 
	 * @throws RemoteException 
	 * @throws ServiceException 
	 * @throws IOException 
	 * @throws JDOMException 
	 */
	public void unsetUpdatingResourcesCourse( String course ) throws ClassNotFoundException, SQLException, JDOMException, IOException, ServiceException, RemoteException, SoapIliasAccessException
	{
		_db.execute("UPDATE resource SET updating=0 WHERE idCourse=" + course + ";");
	}
	
	
	/**
	 * Pone el flag updating de un curso a 0
	 * 
	 * @param course
	 * @throws ClassNotFoundException 
	 * @throws SQLException 
	 * @throws SoapIliasAccessException 
	 * @throws RemoteException 
	 * @throws ServiceException 
	 * @throws IOException 
	 * @throws JDOMException 
	 */
	public void unsetUpdatingCourse( String course ) throws ClassNotFoundException, SQLException, JDOMException, IOException, ServiceException, RemoteException, SoapIliasAccessException
	{
		_db.execute("UPDATE course SET updating=0 WHERE id=" + course + ";");
	}
}
