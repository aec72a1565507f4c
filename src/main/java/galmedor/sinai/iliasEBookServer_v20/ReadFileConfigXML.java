package galmedor.sinai.iliasEBookServer_v20;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class ReadFileConfigXML 
{
	String _host;					// Host del servidor de recursos [ILIAS]
	String _connectHost;
	String _onlyPath;				// Path para acceder a los recursos
	String _loginDB;				// Login para consultar la base de datos
	String _passwordDB;				// Password para consultar la base de datos
	String _driverDB;				// Driver para acceder a la base de datos [MySQL]
	String _dbToConnect;			// URL de conexion a la base de datos
	String _endPointSOAP;
	String _clientSOAP;
	float _timeToReload;
	String _pathDownloadFiles;		// Path donde se guardan los ficheros al descargar los recursos
	boolean _debug;					// Activacion de los mensajes de depuracion
	String _completeHost;
	
	/**
	 * Lee el fichero de configuracion del servidor de libros electronicos.
	 * @param file	- Nombre del fichero de configuracion
	 * @throws JDOMException
	 * @throws IOException 
	 */
	public void readFile( String file ) throws JDOMException, IOException
	{
		SAXBuilder builder = new SAXBuilder();
		// No se resuelven entidades externas
		builder.setFeature( "http://xml.org/sax/features/external-general-entities", false );
		builder.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
	    Document doc = builder.build( file );
	    Element raiz = doc.getRootElement();    
	    List hijos = raiz.getChildren();
	    
	    Iterator iteradorRaiz = hijos.iterator();
	    // Hijos de la raiz
	    while( iteradorRaiz.hasNext() )
	    {
	    	Element aux = (Element) iteradorRaiz.next();
	    	if(aux.getName().contains("host"))
	    		_host = aux.getValue();
	    	else if( aux.getName().contains("connectHost") )
	    		_connectHost = aux.getValue();
	    	else if( aux.getName().contains("onlyPath") )
	    		_onlyPath = aux.getValue();
	    	else if( aux.getName().contains("loginDB") )
	    		_loginDB = aux.getValue();
	    	else if( aux.getName().contains("passwordDB") )
	    		_passwordDB = aux.getValue();
	    	else if(aux.getName().contains("dbToConnect"))
	    		_dbToConnect = aux.getValue();
	    	else if( aux.getName().contains("endPointSOAP") )
	    		_endPointSOAP = aux.getValue();
	    	else if( aux.getName().contains("clientSOAP") )
	    		_clientSOAP = aux.getValue();
	    	else if( aux.getName().contains("timeToReload") )
	    		_timeToReload = Float.parseFloat( aux.getValue() );
	    	else if( aux.getName().contains("pathDownloadFiles") )
	    		_pathDownloadFiles = aux.getValue();
	    	else if( aux.getName().contains("debug") )
	    		_debug = Boolean.parseBoolean( aux.getValue() );
	    	else if( aux.getName().contains("completeHost") )
	    		_completeHost = aux.getValue();
	    	else if( aux.getName().contains("driverDB") )
	    		_driverDB = aux.getValue();
	    		    	
	    } // while
	}

	public String getClientSOAP() {
		return _clientSOAP;
	}

	public String getConnectHost() {
		return _connectHost;
	}

	public String getDbToConnect() {
		return _dbToConnect;
	}

	public String getDriverDB() {
		return _driverDB;
	}

	public String getEndPointSOAP() {
		return _endPointSOAP;
	}

	public String getHost() {
		return _host;
	}

	public String getLoginDB() {
		return _loginDB;
	}

	public String getOnlyPath() {
		return _onlyPath;
	}

	public String getPasswordDB() {
		return _passwordDB;
	}

	public String getPathDownloadFiles() {
		return _pathDownloadFiles;
	}

	public float getTimeToReload() {
		return _timeToReload;
	}

	public boolean getDebug() {
		return _debug;
	}

	public String getCompleteHost() 
	{
		return _completeHost;
	}
	
	
}
