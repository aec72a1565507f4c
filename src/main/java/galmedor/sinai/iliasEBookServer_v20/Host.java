package galmedor.sinai.iliasEBookServer_v20;

/**
 * Host del servidor ILIAS (connectHost) sobre el que trabaja el repositorio remoto.
 */
public class Host 
{
	String _connectHost;	// Host usado para conectar con el repositorio ILIAS
	
	public Host( String connectHost )
	{
		_connectHost = connectHost;
	}
}
