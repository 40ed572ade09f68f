// Stand-in for ftp4j's FTPClient (not served here), with the calls that Main makes;
// the FTP work is handed on to Apache Commons Net.
package it.sauronsoftware.ftp4j;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.net.MalformedServerReplyException;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.io.CopyStreamAdapter;
import org.apache.commons.net.io.CopyStreamException;

public class FTPClient
{
    private interface Command
    {
        boolean run () throws IOException;
    }

    private final org.apache.commons.net.ftp.FTPClient ftp = new org.apache.commons.net.ftp.FTPClient ();

    private void send ( Command command ) throws IOException, FTPIllegalReplyException, FTPException
    {
        try
        {
            if ( !command.run () )
            {
                throw new FTPException ( ftp.getReplyString () );
            }
        }
        catch ( MalformedServerReplyException e )
        {
            throw new FTPIllegalReplyException ( e );
        }
    }

    public boolean isConnected ()
    {
        return ftp.isConnected ();
    }

    public void connect ( String host ) throws IOException, FTPIllegalReplyException, FTPException
    {
        if ( ftp.isConnected () )
        {
            throw new IllegalStateException ( "Client already connected" );
        }
        send ( () ->
        {
            ftp.connect ( host );
            return FTPReply.isPositiveCompletion ( ftp.getReplyCode () );
        } );
    }

    public void login ( String user, String pass ) throws IOException, FTPIllegalReplyException, FTPException
    {
        send ( () -> ftp.login ( user, pass ) );
    }

    public void changeDirectory ( String dir ) throws IOException, FTPIllegalReplyException, FTPException
    {
        send ( () -> ftp.changeWorkingDirectory ( dir ) );
    }

    public void deleteFile ( String path ) throws IOException, FTPIllegalReplyException, FTPException
    {
        send ( () -> ftp.deleteFile ( path ) );
    }

    public void disconnect ( boolean sendQuit ) throws IOException, FTPIllegalReplyException, FTPException
    {
        try
        {
            if ( sendQuit )
            {
                send ( ftp::logout );
            }
        }
        finally
        {
            ftp.disconnect ();
        }
    }

    public void upload ( File file, FTPDataTransferListener listener ) throws IOException,
            FTPIllegalReplyException, FTPException, FTPDataTransferException, FTPAbortedException
    {
        // This stub sets binary type before every upload, unlike ftp4j, which keeps the type set
        // by setType (automatic by default, chosen by file extension).
        send ( () -> ftp.setFileType ( FTP.BINARY_FILE_TYPE ) );
        ftp.enterLocalPassiveMode ();
        ftp.setCopyStreamListener ( new CopyStreamAdapter ()
        {
            @Override
            public void bytesTransferred ( long total, int length, long size )
            {
                listener.transferred ( length );
            }
        } );
        try ( InputStream in = new FileInputStream ( file ) )
        {
            listener.started ();
            send ( () -> ftp.storeFile ( file.getName (), in ) );
        }
        catch ( CopyStreamException e )
        {
            listener.failed ();
            throw new FTPDataTransferException ( e );
        }
        catch ( FTPException | FTPIllegalReplyException e )
        {
            listener.failed ();
            throw e;
        }
        listener.completed ();
    }
}
