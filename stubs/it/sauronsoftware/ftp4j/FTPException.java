// Stand-in for ftp4j (not served here): a negative reply of the FTP server, its code and text.
package it.sauronsoftware.ftp4j;

public class FTPException extends Exception
{
    /**
     * ftp4j keeps the reply code apart; here it stays in the text.
     */
    public FTPException ( String reply )
    {
        super ( reply );
    }
}
