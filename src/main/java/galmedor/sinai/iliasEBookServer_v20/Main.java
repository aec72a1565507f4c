package galmedor.sinai.iliasEBookServer_v20;

import java.util.ArrayList;

/**
 * Arranque: sincroniza un usuario con ILIAS y muestra sus recursos activos.
 * Argumentos: fichero de configuracion, login ILIAS, password ILIAS, usuario registrado.
 */
public class Main 
{
	public static void main( String[] args ) throws Exception
	{
		ReadFileConfigXML config = new ReadFileConfigXML();
		config.readFile( args[0] );
		EBookServer eBookServer = synchronize( config, args[1], args[2], args[3] );
		
		ArrayList<String> listResources = new ArrayList<String>();
		ArrayList<Integer> listTypesResources = new ArrayList<Integer>();
		eBookServer.listResourcesUser( listResources, listTypesResources );
		for( int i = 0; i < listResources.size(); i++ )
			System.out.println( listResources.get(i) + ( listTypesResources.get(i) == 1 ? " (directorio)" : " (fichero)" ) );
	}
	
	/**
	 * Sincroniza todos los cursos del usuario con la configuracion leida.
	 * @return EBookServer conectado con el usuario
	 */
	static EBookServer synchronize( ReadFileConfigXML config, String loginIlias, String passwordIlias, String userRegistered ) throws Exception
	{
		EBookServer eBookServer = new EBookServer( config.getConnectHost(), config.getOnlyPath(), config.getLoginDB(), config.getPasswordDB(),
				config.getDriverDB(), config.getDbToConnect(), config.getEndPointSOAP(), config.getClientSOAP(), config.getTimeToReload(),
				config.getDebug(), userRegistered );
		LocalRepository localRepository = new LocalRepository( config.getPathDownloadFiles(), eBookServer._remoRepo, eBookServer, config.getDebug() );
		localRepository.synchronizeAll( loginIlias, passwordIlias, config.getCompleteHost() );
		return eBookServer;
	}
}
