import it.sauronsoftware.ftp4j.FTPAbortedException;
import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferException;
import it.sauronsoftware.ftp4j.FTPDataTransferListener;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPIllegalReplyException;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.ini4j.InvalidFileFormatException;
import org.ini4j.Wini;

public class Main
{
    static TrayIcon trayIcon = null;

    static String   dir           = "dir";
    static String   ftphost       = "host";
    static String   user          = "user";
    static String   pass          = "pass";
    static String   filename      = "filename.ext";
    static String   destination   = "ftp://" + ftphost + "/" + dir + "/"
                                              + filename;

    /**
     * The tray images are loaded by relative path, so they resolve against the working directory.
     * The second image marks an upload in progress.
     */
    static Image    imgTray = Toolkit.getDefaultToolkit ().getImage (
                                    "tray.gif" );
    static Image    imgTray_uploading = Toolkit.getDefaultToolkit ().getImage (
                                    "tray2.gif" );
    /**
     * One shared client serves upload and delete. Each action connects and disconnects again, so
     * the client is not left logged in between menu actions.
     */
    static FTPClient client = new FTPClient ();
    static PopupMenu popup;

    /**
     * Set only when saveClipboardImage reports success, and cleared only by a successful delete.
     */
    static boolean  fileToDelete  = false;

    public static void main ( String args [] ) throws ClassNotFoundException
    {

        // Without system tray support, main returns and nothing is set up.
        if ( SystemTray.isSupported () )
        {
            Wini ini;
            try
            {
                // Every key is read from the "ftp" section of config.ini in the working directory.
                ini = new Wini ( new File ( "config.ini" ) );

                ftphost = ini.get ( "ftp", "ftphost" );
                dir = ini.get ( "ftp", "dir" );
                user = ini.get ( "ftp", "user" );
                pass = ini.get ( "ftp", "pass" );
            }
            catch ( InvalidFileFormatException e1 )
            {
                e1.printStackTrace ();
                // A bad or unreadable config aborts main before any tray icon is created.
                return;
            }
            catch ( IOException e1 )
            {
                System.err.println ( "Error with config.ini" );
                e1.printStackTrace ();
                return;
            }

            SystemTray tray = SystemTray.getSystemTray ();

            popup = new PopupMenu ();

            MenuItem exitItem = new MenuItem ( "Close" );
            exitItem.addActionListener ( new ActionListener ()
            {
                public void actionPerformed ( ActionEvent arg0 )
                {
                    // Only the direct entries of tmp/ are removed. listFiles gives null when tmp/
                    // does not exist, which the check below skips.
                    File path = new File ( "tmp/" );
                    File [] files = path.listFiles ();
                    if ( files != null )
                    {
                        for ( File file : files )
                        {
                            file.delete ();
                        }
                    }
                    // The explicit exit ends the process, because the tray icon keeps the AWT
                    // event thread alive after main has returned.
                    System.exit ( 0 );
                }
            } );

            MenuItem uploadItem = new MenuItem ( "Upload" );
            uploadItem.addActionListener ( new ActionListener ()
            {

                public void actionPerformed ( ActionEvent e )
                {
                    // The flag is only ever set here, never cleared. So after a failed upload, the
                    // previous file can still be deleted.
                    if ( saveClipboardImage () )
                    {
                        fileToDelete = true;
                    }
                }
            } );

            MenuItem lastLinkItem = new MenuItem ( "Copy most recent link to clipboard" );
            lastLinkItem.addActionListener ( new ActionListener ()
            {
                @Override
                public void actionPerformed ( ActionEvent e )
                {
                    // This copies whatever destination currently holds, normally the link of the
                    // most recent successful upload.
                    Toolkit.getDefaultToolkit ().getSystemClipboard ()
                            .setContents ( new StringSelection ( destination ),
                                    null );
                }
            } );
            
            MenuItem deleteLastItem = new MenuItem ( "Delete most recently uploaded file" );
            deleteLastItem.addActionListener ( new ActionListener ()
            {
                @Override
                public void actionPerformed ( ActionEvent e )
                {
                    try
                    {
                        // This deletes by absolute path built from dir and the last filename,
                        // whereas the upload changes into dir and sends a bare name. Both reach
                        // the same file only if dir is relative to the server root.
                        client.connect ( ftphost );
                        client.login ( user, pass );
                        client.deleteFile (  "/"+ dir + "/"
                                + filename );
                        client.disconnect ( true );
                    }
                    catch ( Exception e1 )
                    {
                        e1.printStackTrace ();
                        // This closes the connection without QUIT if the failure left it open.
                        // fileToDelete stays set, so the delete can be retried.
                        disconnect ();
                        trayIcon.displayMessage ( "Error",
                                "Could not delete most recently uploaded file.",
                                TrayIcon.MessageType.ERROR);
                        return;
                    }

                    fileToDelete = false;
                    trayIcon.displayMessage ( "Deletion succesful",
                            "Most recently uploaded file has been deleted.",
                            TrayIcon.MessageType.INFO );
                    
                }
            } );

            // The order fixes the indices that mouseClicked relies on: the copy-link item is 0 and
            // the delete item is 1.
            popup.add ( lastLinkItem );
            popup.add(deleteLastItem);
            popup.addSeparator ();
            popup.add ( uploadItem );
            popup.add ( exitItem );

            trayIcon = new TrayIcon ( imgTray, "Clipboard Uploader", popup );
            // This scales the image to whatever size the platform gives tray icons.
            trayIcon.setImageAutoSize ( true );

            trayIcon.addMouseListener ( new MouseListener ()
            {
                public void mouseReleased ( MouseEvent e )
                {
                }

                public void mousePressed ( MouseEvent e )
                {
                }

                public void mouseExited ( MouseEvent e )
                {
                }

                public void mouseEntered ( MouseEvent e )
                {
                }

                // The enabled state is recomputed on each click of the icon, not when fileToDelete
                // changes.
                public void mouseClicked ( MouseEvent e )
                {
                    // item 1 is the delete entry; only usable after an upload
                    if ( fileToDelete )
                    {
                        popup.getItem ( 1 ).setEnabled ( true );
                    }
                    else
                    {
                        popup.getItem ( 1 ).setEnabled ( false );
                    }
                }
            } );

            try
            {
                // If adding the icon fails, only a message is printed and main returns with no
                // usable menu.
                tray.add ( trayIcon );
            }
            catch ( AWTException e )
            {
                System.err.println ( "Trayiconerror" );
            }
        }
    }

    /**
     * Returns true only after the file was saved locally and upload returned without an exception.
     * The caller uses that result to enable deletion.
     */
    public static boolean saveClipboardImage ()
    {
        // The uploading icon is shown at once. Each handled exit below restores imgTray.
        trayIcon.setImage ( imgTray_uploading );
        Clipboard cb = Toolkit.getDefaultToolkit ().getSystemClipboard ();
        BufferedImage image;
        try
        {
            // getData throws UnsupportedFlavorException when the clipboard holds no image, which
            // is handled by the outer catch.
            ImageIcon clip = new ImageIcon ( (Image) cb.getData ( DataFlavor.imageFlavor ) );
            // Painting into an RGB image without alpha gives ImageIO's JPEG writer a pixel layout
            // it can encode.
            image = new BufferedImage ( clip.getIconWidth (), clip.getIconHeight (),
                    BufferedImage.TYPE_INT_RGB );
            clip.paintIcon ( null, image.getGraphics (), 0, 0 );
            Date d = new Date ();
            SimpleDateFormat sdf = new SimpleDateFormat (
                    "yyyy-MM-dd-HH-mm-ss" );
            // The name has one-second resolution. A copy at 14:05:09 ends in "-14-05-09.jpg", and
            // two uploads in the same second reuse the name and overwrite the local file.
            filename = sdf.format ( d ) + ".jpg";
            File file = new File ( "tmp/" + filename );
            // Creates tmp/ if it is missing. One level is enough because the path is always
            // tmp/<name>.
            file.getParentFile ().mkdir ();

            ImageIO.write ( image, "jpg", file );

            // destination must be updated before the upload starts, because the completed callback
            // copies it to the clipboard.
            destination = "ftp://" + ftphost + "/" + dir + "/" + filename;

            boolean uploaded = false;
            try
            {
                client.connect ( ftphost );

                client.login ( user, pass );
                // The upload sends the bare file name after changing into dir, so the remote file
                // is dir/<filename>.
                client.changeDirectory ( dir );

                client.upload ( file, new FTPDataTransferListener ()
                {

                    @Override
                    public void started ()
                    {
                        trayIcon.setImage ( imgTray_uploading );
                        return;
                    }

                    @Override
                    public void transferred ( int length )
                    {
                        // Progress is ignored; no per-chunk feedback is shown.
                        return;
                    }

                    @Override
                    public void completed ()
                    {
                        Toolkit.getDefaultToolkit ().getSystemClipboard ()
                                .setContents ( new StringSelection ( destination ),
                                        null );
                        return;
                    }

                    @Override
                    public void aborted ()
                    {
                        System.out.println ( "abgebrochen" );
                        trayIcon.displayMessage ( "Error", "Upload aborted.",
                                TrayIcon.MessageType.ERROR );
                        return;
                    }

                    @Override
                    public void failed ()
                    {
                        System.out.println ( "fehlgeschlagen" );
                        trayIcon.displayMessage ( "Error", "Upload failed.",
                                TrayIcon.MessageType.ERROR );
                        return;
                    }
                } );
                // This line is reached only when upload returns normally. The listener callbacks
                // only report and do not decide success.
                uploaded = true;
                client.disconnect ( true );
            }
            catch ( IllegalStateException e )
            {
                e.printStackTrace ();
            }
            catch ( FTPIllegalReplyException e )
            {
                e.printStackTrace ();
            }
            catch ( FTPException e )
            {
                e.printStackTrace ();
            }
            catch ( FTPDataTransferException e )
            {
                e.printStackTrace ();
            }
            catch ( FTPAbortedException e )
            {
                e.printStackTrace ();
            }
            finally
            {
                // This runs after both success and failure. It closes the connection without QUIT
                // if an error left it open, and does nothing after the clean disconnect above.
                disconnect ();
            }
            // A caught FTP error leaves uploaded false. The method then reports failure instead of
            // continuing to the success message.
            if ( !uploaded )
            {
                trayIcon.displayMessage ( "Error", "Upload failed.",
                        TrayIcon.MessageType.ERROR );
                trayIcon.setImage ( imgTray );
                return false;
            }

        }
        catch ( UnsupportedFlavorException ufe )
        {
            System.err.println ( "Falsches Dateiformat!" );
            ufe.printStackTrace ();
            trayIcon.displayMessage ( "Error", "Unsupported file format.",
                    TrayIcon.MessageType.ERROR );
            trayIcon.setImage ( imgTray );
            return false;

        }
        catch ( IOException ioe )
        {
            // IOExceptions from connect, login or the JPEG write land here after the finally block
            // has run. They get no tray message, only a reset icon.
            System.err.println ( "ioexception" );
            ioe.printStackTrace ();
            trayIcon.setImage ( imgTray );
            return false;

        }
        trayIcon.setImage ( imgTray );

        trayIcon.displayMessage (
                "Upload completed",
                "File has been uploadet to \"" + destination
                        + "\".\nLink has been copied to clipboard.",
                TrayIcon.MessageType.INFO );

        return true;
    }

    /**
     * Used as cleanup from catch and finally blocks. It therefore swallows its own exceptions and
     * skips clients that are not connected.
     */
    static void disconnect ()
    {
        try
        {
            if ( client.isConnected () )
            {
                // Passing false closes the connection without sending QUIT, which still works when
                // the server no longer answers.
                client.disconnect ( false );
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace ();
        }
    }
}
