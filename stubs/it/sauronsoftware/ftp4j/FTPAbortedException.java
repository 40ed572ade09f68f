// Stand-in for ftp4j (not served here): a data transfer that was aborted.
package it.sauronsoftware.ftp4j;

public class FTPAbortedException extends Exception
{
}
