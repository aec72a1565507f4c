/*
 * Calls an ILIAS SOAP web service through Apache Axis with the stored user name, password,
 * endpoint and client. Each public method runs the same sequence on a fresh Service: loginLDAP
 * returns a session id, lookupUser maps the user name to an integer id, the target operation runs
 * with that session, and logout in a finally block ends the session even when the middle calls
 * throw. A null session id stops the sequence with SoapIliasAccessException before any other call.
 * Results come back as raw XML strings for the caller to parse.
 */
package galmedor.sinai.iliasEBookServer_v20;

import java.rmi.RemoteException;

import javax.xml.rpc.ParameterMode;
import javax.xml.rpc.ServiceException;

import org.apache.axis.Constants;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;

public class Soap {
	String _userName;
	String _password;
	String _endPoint;
	
	/**
	 * Used as the client unless the four-argument constructor overrides it.
	 */
	String _client = "docencia";
	
	public Soap (String userName, String password, String endPoint) {		
		_userName = userName;
		_password = password;
		_endPoint = endPoint;
	}
	
	public Soap (String userName, String password, String endPoint, String client) {		
		_userName = userName;
		_password = password;
		_endPoint = endPoint;
		_client   = client;
	}
	
	/**
	 * state is sent as the status column of the request table built below, next to the looked-up
	 * user id.
	 */
	public String getCoursesForUser (int state)	throws ServiceException, RemoteException, SoapIliasAccessException {
		
		String sid = null;
		Service service = new Service();
		Call call = null;

		call = (Call) service.createCall();
		call.setTargetEndpointAddress(_endPoint);
		call.setOperationName("loginLDAP");
		call.addParameter("client", Constants.XSD_STRING, ParameterMode.IN);
		call.addParameter("username", Constants.XSD_STRING, ParameterMode.IN);
		call.addParameter("password", Constants.XSD_STRING, ParameterMode.IN);
		call.setReturnType(Constants.XSD_STRING);
		sid = (String) call.invoke(new Object[] { _client, _userName, _password });
		
		// Checked before the try, so logout is only attempted once a session exists.
		if (sid == null)		
			throw new SoapIliasAccessException("Error conexion SOAP");
		
		String courses;
		try {
			call = (Call) service.createCall();
			call.setTargetEndpointAddress(_endPoint);
			call.setOperationName("lookupUser");
			call.addParameter("sid", Constants.XSD_STRING, ParameterMode.IN);
			call.addParameter("user_name", Constants.XSD_STRING, ParameterMode.IN);
			call.setReturnType(Constants.XSD_INT);
			// The id lookup needs the session, so it must follow the login.
			Integer userID = (Integer) call.invoke(new Object[] {sid, _userName});
		
        
        
			call = (Call) service.createCall();
			call.setTargetEndpointAddress(_endPoint);
			call.setOperationName("getCoursesForUser");
			call.addParameter("sid", Constants.XSD_STRING, ParameterMode.IN);
			call.addParameter("parameters", Constants.XSD_STRING, ParameterMode.IN);
			call.setReturnType(Constants.XSD_STRING);
		
		
			// Builds a one-row table under colspecs user_id and status: user id 42 and state 1
			// give <row><column>42</column><column>1</column></row>.
			String parameters = "<result><colspecs><colspec name=\"user_id\"/><colspec name=\"status\"/></colspecs><row><column>" + userID + "</column><column>" + state +"</column></row></result>";
		
			courses = (String) call.invoke(new Object[] {sid,parameters });
		
		} finally {
			call = (Call) service.createCall();
			call.setTargetEndpointAddress(_endPoint);
			call.setOperationName("logout");
			call.addParameter("sid", Constants.XSD_STRING, ParameterMode.IN);
			call.setReturnType(Constants.XSD_BOOLEAN);
			boolean done = ((Boolean) call.invoke(new Object[] {sid}));
		}
		
		return courses;
	}
	
	/**
	 * Same login, lookup and logout sequence as getCoursesForUser, but invokes getGroupsForUser
	 * with the same one-row user id and status table.
	 */
	public String getGroupsForUser (int state)	throws ServiceException, RemoteException, SoapIliasAccessException {
		
		String sid = null;
		Service service = new Service();
		Call call = null;

		call = (Call) service.createCall();
		call.setTargetEndpointAddress(_endPoint);
		call.setOperationName("loginLDAP");
		call.addParameter("client", Constants.XSD_STRING, ParameterMode.IN);
		call.addParameter("username", Constants.XSD_STRING, ParameterMode.IN);
		call.addParameter("password", Constants.XSD_STRING, ParameterMode.IN);
		call.setReturnType(Constants.XSD_STRING);
		sid = (String) call.invoke(new Object[] { _client, _userName, _password });
		
		if (sid == null)		
			throw new SoapIliasAccessException("Error conexion SOAP");
		
		String groups;
		try {
			call = (Call) service.createCall();
			call.setTargetEndpointAddress(_endPoint);
			call.setOperationName("lookupUser");
			call.addParameter("sid", Constants.XSD_STRING, ParameterMode.IN);
			call.addParameter("user_name", Constants.XSD_STRING, ParameterMode.IN);
			call.setReturnType(Constants.XSD_INT);
			Integer userID = (Integer) call.invoke(new Object[] {sid, _userName});
		
        
        
			call = (Call) service.createCall();
			call.setTargetEndpointAddress(_endPoint);
			call.setOperationName("getGroupsForUser");
			call.addParameter("sid", Constants.XSD_STRING, ParameterMode.IN);
			call.addParameter("parameters", Constants.XSD_STRING, ParameterMode.IN);
			call.setReturnType(Constants.XSD_STRING);
		
		
			String parameters = "<result><colspecs><colspec name=\"user_id\"/><colspec name=\"status\"/></colspecs><row><column>" + userID + "</column><column>" + state +"</column></row></result>";
		
			groups = (String) call.invoke(new Object[] {sid,parameters });
		

		
		} finally {
			call = (Call) service.createCall();
			call.setTargetEndpointAddress(_endPoint);
			call.setOperationName("logout");
			call.addParameter("sid", Constants.XSD_STRING, ParameterMode.IN);
			call.setReturnType(Constants.XSD_BOOLEAN);
			boolean done = ((Boolean) call.invoke(new Object[] {sid}));
		}
		
		return groups;
	}
	
	/**
	 * Same session sequence as the other methods, but the middle step sends the given course id to
	 * getCourseXML as the course_id parameter, declared with XSD int type, and returns the XML
	 * string it answers.
	 */
	public String getCourseXML (String course_id)	throws ServiceException, RemoteException, SoapIliasAccessException {
		
		String sid = null;
		Service service = new Service();
		Call call = null;

		call = (Call) service.createCall();
		call.setTargetEndpointAddress(_endPoint);
		call.setOperationName("loginLDAP");
		call.addParameter("client", Constants.XSD_STRING, ParameterMode.IN);
		call.addParameter("username", Constants.XSD_STRING, ParameterMode.IN);
		call.addParameter("password", Constants.XSD_STRING, ParameterMode.IN);
		call.setReturnType(Constants.XSD_STRING);
		sid = (String) call.invoke(new Object[] { _client, _userName, _password });
		
		if (sid == null)		
			throw new SoapIliasAccessException("Error conexion SOAP");
		
		String courseXML;
		try {
			call = (Call) service.createCall();
			call.setTargetEndpointAddress(_endPoint);
			call.setOperationName("lookupUser");
			call.addParameter("sid", Constants.XSD_STRING, ParameterMode.IN);
			call.addParameter("user_name", Constants.XSD_STRING, ParameterMode.IN);
			call.setReturnType(Constants.XSD_INT);
			Integer userID = (Integer) call.invoke(new Object[] {sid, _userName});
		
        
        
			call = (Call) service.createCall();
			call.setTargetEndpointAddress(_endPoint);
			call.setOperationName("getCourseXML");
			call.addParameter("sid", Constants.XSD_STRING, ParameterMode.IN);
			call.addParameter("course_id", Constants.XSD_INT, ParameterMode.IN);
			call.setReturnType(Constants.XSD_STRING);
		
			courseXML = (String) call.invoke(new Object[] {sid,course_id });
		

		
		} finally {
			call = (Call) service.createCall();
			call.setTargetEndpointAddress(_endPoint);
			call.setOperationName("logout");
			call.addParameter("sid", Constants.XSD_STRING, ParameterMode.IN);
			call.setReturnType(Constants.XSD_BOOLEAN);
			boolean done = ((Boolean) call.invoke(new Object[] {sid}));
		}
		
		return courseXML;
	}
	
	
	
}
