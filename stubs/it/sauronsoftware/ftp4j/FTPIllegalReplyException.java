// Stand-in for ftp4j (not served here): a reply of the FTP server that can't be read.
package it.sauronsoftware.ftp4j;

public class FTPIllegalReplyException extends Exception
{
    public FTPIllegalReplyException ( Throwable cause )
    {
        super ( cause );
    }
}
