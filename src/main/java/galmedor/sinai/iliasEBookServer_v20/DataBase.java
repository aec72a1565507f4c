package galmedor.sinai.iliasEBookServer_v20;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DataBase 
{
	String _login;		// Login para conexion con la BD
	String _password;	// Password para consexion con la BD
	String _driverDB;	// Driver para la conexion con la BD (MySQL)
	Connection _connection;
	String _urlConnect;
		
	public DataBase( String login, String password, String driverDB )
	{
		_login = login;
		_password = password;
		_driverDB = driverDB;
	}
	
	/**
	 * Realiza la conexion con la BD
	 * @throws SQLException 
	 */
	public void makeConnection( String url ) throws ClassNotFoundException, SQLException
	{
		Class.forName( _driverDB );
		if( _connection != null )
			_connection.close();	// Se cierra la conexion anterior, para no dejarla abierta
		_connection = DriverManager.getConnection( url, _login, _password );	
		_urlConnect = url;
	}
	
	/**
	 * Cierra la conexion con la BD
	 * @throws SQLException 
	 */
	public void closeConnection() throws SQLException
	{
		_connection.close();
	}
	
	/**
	 * Realiza una consulta (SELECT) sobre la BD
	 * @param statement	- Consulta SQL sobre la BD 
	 * @return ResultSet con la tabla resultante
	 * @throws SQLException
	 * @throws ClassNotFoundException 
	 */
	public ResultSet query(String statement) throws SQLException, ClassNotFoundException 
	{
		if( _connection.isClosed() )
			this.makeConnection( _urlConnect );
		Statement s = _connection.createStatement();	// Creacion de un objeto Statement
		ResultSet rs = s.executeQuery( statement );		// Ejecutar un query de SELECT
		return rs;
	}
	
	/**
	 * Realiza una consulta (SELECT) parametrizada sobre la BD
	 * @param statement	- Consulta SQL con parametros '?'
	 * @param params	- Valores de los parametros, en orden
	 * @return ResultSet con la tabla resultante
	 * @throws SQLException
	 * @throws ClassNotFoundException 
	 */
	public ResultSet query(String statement, Object... params) throws SQLException, ClassNotFoundException 
	{
		if( _connection.isClosed() )
			this.makeConnection( _urlConnect );
		PreparedStatement s = _connection.prepareStatement( statement );
		for( int i = 0; i < params.length; i++ )
			s.setObject( i + 1, params[i] );
		return s.executeQuery();
	}
	
	/**
	 * Actualiza la BD
	 * @throws ClassNotFoundException 
	 */
	public boolean execute(String statement) throws SQLException, ClassNotFoundException 
	{
		if( _connection.isClosed() )
			this.makeConnection( _urlConnect );
		try( Statement s = _connection.createStatement() )
		{
			return s.execute( statement );
		}
	}
	
	/**
	 * Actualiza la BD con una sentencia parametrizada
	 * @param statement	- Sentencia SQL con parametros '?'
	 * @param params	- Valores de los parametros, en orden
	 * @throws ClassNotFoundException 
	 */
	public boolean execute(String statement, Object... params) throws SQLException, ClassNotFoundException 
	{
		if( _connection.isClosed() )
			this.makeConnection( _urlConnect );
		try( PreparedStatement s = _connection.prepareStatement( statement ) )
		{
			for( int i = 0; i < params.length; i++ )
				s.setObject( i + 1, params[i] );
			return s.execute();
		}
	}
}
