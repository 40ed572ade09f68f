// Stand-in for ftp4j (not served here): a data transfer that broke off.
package it.sauronsoftware.ftp4j;

public class FTPDataTransferException extends Exception
{
    public FTPDataTransferException ( Throwable cause )
    {
        super ( cause );
    }
}
