/*
 * Wraps a WebDAV server and an ILIAS SOAP endpoint behind one object that holds the user's login,
 * password, endpoint and client name. open stores the credentials and builds an authenticated
 * HttpClient, which must then be passed to setClient before any WebDAV method runs, because those
 * methods all use the _httpClient field. The WebDAV methods issue PROPFIND, MKCOL, DELETE, MOVE
 * and PUT requests. createDirectory, deleteResource, moveResource, uploadResource and
 * listDirectory release their connection and then close idle ones. downloadFile and
 * getLastModified go through java.net.URL with a JVM-wide Authenticator built from the stored
 * credentials, while getCourses and getNameCourses create a Soap object per call and parse its XML
 * with JDOM.
 */
package galmedor.sinai.iliasEBookServer_v20;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.xml.rpc.ServiceException;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.jackrabbit.webdav.DavConstants;
import org.apache.jackrabbit.webdav.DavException;
import org.apache.jackrabbit.webdav.MultiStatus;
import org.apache.jackrabbit.webdav.MultiStatusResponse;
import org.apache.jackrabbit.webdav.client.methods.DavMethod;
import org.apache.jackrabbit.webdav.client.methods.MkColMethod;
import org.apache.jackrabbit.webdav.client.methods.MoveMethod;
import org.apache.jackrabbit.webdav.client.methods.PropFindMethod;
import org.apache.jackrabbit.webdav.property.DavPropertySet;
import org.apache.jackrabbit.webdav.property.DefaultDavProperty;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class RemoteRepository {
	/**
	 * Set only through setClient; every WebDAV method dereferences it, so setClient must run
	 * before any of them.
	 */
	private HttpClient _httpClient;
	
	/**
	 * Stored by open and read later by the Authenticator callbacks and by the Soap objects built
	 * in getCourses and getNameCourses.
	 */
	private String _login;
	private String _password;
	private String _endPoint;
	private String _client;
	private boolean _debug;
	
	/**
	 * Stores only the SOAP endpoint, client name and debug flag; credentials and the HTTP client
	 * come later from open and setClient.
	 */
	public RemoteRepository(Host newHost, String endPoint, String client, boolean debug) {
		_endPoint = endPoint;
		_client   = client;
		_debug	  = debug;
	}
	
	/**
	 * Saves the credentials in fields and returns a new HttpClient whose state offers them for any
	 * host, port and realm (AuthScope.ANY); the client is not stored here, so callers hand it to
	 * setClient.
	 */
	public HttpClient open(String iLogin, String iPassword){
		_login    = iLogin;
		_password = iPassword;
		HttpClient newClient = new HttpClient();
		
		Credentials creds = new UsernamePasswordCredentials(_login, _password);
		newClient.getState().setCredentials(AuthScope.ANY, creds);
		

		return newClient;
	}
	
	public void setClient(HttpClient newClient){
		_httpClient = newClient;
	}
	
	/**
	 * Sends a PROPFIND for all properties with infinite depth and returns the properties that the
	 * first entry of the multistatus reports with status 200; an empty multistatus makes the [0]
	 * index throw.
	 */
	public Collection<DefaultDavProperty> resourceProperties(String path) throws IOException, DavException{
		
		DavMethod pFind = new PropFindMethod(path, DavConstants.PROPFIND_ALL_PROP, DavConstants.DEPTH_INFINITY);
        _httpClient.executeMethod(pFind);
        
        MultiStatus multiStatus = pFind.getResponseBodyAsMultiStatus();
        
        DavPropertySet props = multiStatus.getResponses()[0].getProperties(HttpStatus.SC_OK);
        
        Collection<DefaultDavProperty> propertyColl = props.getContent();
        return propertyColl;
		
	}
	
	public void createDirectory(String path, String nameNewDirectory) throws IOException{
		// The slash is inserted here, so path should not end with one: path "/dav/books" and name
		// "new" give "/dav/books/new".
		DavMethod method = new MkColMethod(path+"/"+nameNewDirectory);
		_httpClient.executeMethod(method);
		// Releasing and then closing idle connections with idle time 0 leaves no pooled connection
		// open between calls.
		method.releaseConnection();
		_httpClient.getHttpConnectionManager().closeIdleConnections(0);

	}
	
	public void deleteResource(String path, String nameDirectory) throws IOException{
		DeleteMethod method = new DeleteMethod(path+"/"+nameDirectory);
		_httpClient.executeMethod(method);
	    method.releaseConnection();
	    _httpClient.getHttpConnectionManager().closeIdleConnections(0);
	}
	
	public void moveResource(String source, String destination) throws IOException{
		// The true flag requests overwrite, so an existing resource at destination is replaced.
		DavMethod method = new MoveMethod(source, destination, true);
		_httpClient.executeMethod(method);
		method.releaseConnection();
	    _httpClient.getHttpConnectionManager().closeIdleConnections(0);
	}
	
	public void uploadResource(String pathFile, String pathLocation) throws FileNotFoundException, IOException{
		File f = new File(pathFile);
		// No separator is added, so pathLocation must end with a slash: "/dav/books/" and file
		// "/tmp/a.pdf" give "/dav/books/a.pdf".
		PutMethod method = new PutMethod(pathLocation+f.getName());

		// The request is executed inside the try so the entity streams from the file before
		// try-with-resources closes it.
		try (FileInputStream fis = new FileInputStream(f)) {
			RequestEntity requestEntity = new InputStreamRequestEntity(fis);
			method.setRequestEntity(requestEntity);
			_httpClient.executeMethod(method);
		}
		
		method.releaseConnection();
		_httpClient.getHttpConnectionManager().closeIdleConnections(0);
	}
	
	public ArrayList listDirectory(String pathHost, String resourcePath) throws IOException, DavException{
		ArrayList listResources = new ArrayList<String>();
		// Depth 1 returns the directory itself and its direct children only.
		DavMethod pFind = new PropFindMethod(pathHost+resourcePath, DavConstants.PROPFIND_ALL_PROP, DavConstants.DEPTH_1);
		_httpClient.executeMethod(pFind);

		MultiStatus multiStatus = pFind.getResponseBodyAsMultiStatus();
		MultiStatusResponse[] responses = multiStatus.getResponses();

		// Skip the entry for the listed directory itself
		for (int i = 0; i < responses.length; i++) {
			MultiStatusResponse currResponse = responses[i];
			// Hrefs are compared with resourcePath alone, without pathHost, so resourcePath must
			// match the server's href form: for "/dav/books" the entries "/dav/books" and
			// "/dav/books/" are dropped and "/dav/books/a.pdf" is kept.
			if (!(currResponse.getHref().equals(resourcePath))
				&& !(currResponse.getHref().equals(resourcePath+"/"))) {
				listResources.add(currResponse.getHref());
			}
		}
		pFind.releaseConnection();
		_httpClient.getHttpConnectionManager().closeIdleConnections(0);
		
		return listResources;
	}
	
	public void downloadFile(String uriSource, String path) throws MalformedURLException, IOException{
		URL url = new URL(uriSource);
		if(_debug)
			System.out.println("Opening connection to " + uriSource + "...");
		URLConnection urlC = url.openConnection();
		
		urlC.setRequestProperty("Connection", "close");
		// The default Authenticator is process-wide, so this replaces any earlier one for all URL
		// connections in the JVM; it answers with whatever _login and _password hold when the
		// server asks.
		Authenticator au = new Authenticator() {
			protected PasswordAuthentication getPasswordAuthentication () {
				return new PasswordAuthentication(_login, _password.toCharArray());
		    }
		};
		Authenticator.setDefault(au);

		// url.openStream opens a fresh connection rather than reading the body through urlC.
		InputStream is = url.openStream();
		Date Lastupdate = new Date(urlC.getLastModified ());

		
		int oneChar;
		System.out.flush();
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(path);
			
			// Copies byte by byte until read returns -1 at end of stream.
			while ((oneChar=is.read()) != -1) { 
				fos.write(oneChar); 
			}
		} finally {
			is.close();
			if (fos != null)
				fos.close();
		}
		
		File f = new File(path);
		// The timestamp comes from a separate request through getLastModified; when the server
		// sends no Last-Modified header that value is 0, which sets the file time to the epoch.
		f.setLastModified(getLastModified(uriSource));
	}
	
	public long getLastModified(String urlSource) throws IOException{
		URL url = new URL(urlSource);
		URLConnection urlC = url.openConnection();
		
		urlC.setRequestProperty("Connection", "close");
		Authenticator au = new Authenticator() {
			protected PasswordAuthentication getPasswordAuthentication () {
				return new PasswordAuthentication(_login, _password.toCharArray());
		    }
		};
		Authenticator.setDefault(au);

		// getLastModified connects implicitly and returns 0 when the header is absent.
		return urlC.getLastModified();
		
	}
	
	
	
	public ArrayList<String> getCourses() throws JDOMException, IOException, ServiceException, RemoteException, SoapIliasAccessException{
		
		// Get courses SOAP
		ArrayList<String> courses = new ArrayList<String>();
		// A new Soap object logs in and out again inside this one call.
		Soap soapIlias= new Soap(_login, _password, _endPoint, _client);
		// The argument is sent as the status column of the request table that Soap builds.
		String coursesXML = soapIlias.getCoursesForUser(7);
		
		
		// Parse XML
		StringReader st = new StringReader (coursesXML);
		SAXBuilder builder = new SAXBuilder (false); // No validar con DTD
		// With external entities off, entity references in the server's XML are not fetched or
		// expanded.
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document doc = builder.build (st);	
		Element raiz = doc.getRootElement();
		if(_debug)
			System.out.println("Raiz: " + raiz.getValue());
		List filas = raiz.getChildren();
		if(_debug)
			System.out.println("Hijos : " + filas.size());
		Iterator it = filas.iterator();
		// Walks three levels below the root: each child, each of its children, and their children,
		// which hold the values collected.
		while(it.hasNext()){
			Element e = (Element)it.next();
			if(_debug)
				System.out.println("Dentro: " + e.getName());
			List hijos = e.getChildren();
			Iterator it2 = hijos.iterator();
			while(it2.hasNext()){
				Element e2 = (Element)it2.next();
				if(_debug)
					System.out.println("Sub : " + e2.getValue());
				List subSubHijos = e2.getChildren();
				Iterator it3 = subSubHijos.iterator();
				int i=0;
				
				// Only the first column of each row is kept
				while(it3.hasNext()){
					Element e3 = (Element)it3.next();
					if(_debug)
						System.out.println("Sub sub : " + e3.getValue());
					if(i==0)					
						courses.add(e3.getValue());
					i++;
				}
			}
		}	 
		
		return courses;
	}
	
	
	
	
	/**
	 * Returns the text of the second child of the first child of the first child of the root, so
	 * root/A/B/(x, y) yields the text of y; any shorter structure throws
	 * IndexOutOfBoundsException.
	 */
	public String getNameCourses(String course) throws JDOMException, IOException, ServiceException, RemoteException, SoapIliasAccessException{
		
		// Get courses SOAP
		Soap soapIlias= new Soap(_login, _password, _endPoint, _client);
		String courseXML = soapIlias.getCourseXML(course);
		
		// Parse XML
		StringReader st = new StringReader (courseXML);
		SAXBuilder builder = new SAXBuilder (false); // No validar con DTD
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document doc = builder.build (st);	
		Element raiz = doc.getRootElement();
		
		List<Element> hijosRaiz = (List<Element>) raiz.getChildren();
		List<Element> hijosDel1 = (List<Element>) hijosRaiz.get(0).getChildren();
		Element subHijo1 = hijosDel1.get(0);
		List<Element> hijosDel2 = (List<Element>) subHijo1.getChildren();
		
		return hijosDel2.get(1).getValue();
	}
	
	
	
	
	
	/**
	 * Only closes idle pooled connections; the HttpClient stays usable afterward.
	 */
	public void close(){
		_httpClient.getHttpConnectionManager().closeIdleConnections(0);
	}
	
	
}
