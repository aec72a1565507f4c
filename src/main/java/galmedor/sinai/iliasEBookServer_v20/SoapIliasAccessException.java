/*
 * Checked exception carrying a message; Soap throws it when login returns no session id.
 */
package galmedor.sinai.iliasEBookServer_v20;

public class SoapIliasAccessException extends Exception{
	public SoapIliasAccessException(String msg)
	{
		super(msg);
	}
}
