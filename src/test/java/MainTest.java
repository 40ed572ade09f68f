/*
 * Tests Main's tray clipboard uploader end to end: start() runs an embedded Apache FtpServer on
 * port 21 with user "user"/"pass", whose home is a fresh temp folder holding an "upload"
 * subfolder, and then calls Main.main once, so every test shares one Main, its tray icon, its
 * popup and the system clipboard. Tests work the menu by calling the first action listener of a
 * popup item by index, put images on the clipboard through a Transferable, and look for the file
 * named Main.filename in that upload folder. Each test that needs a recent upload makes its own
 * first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Image;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// Runs under Xvfb with a tray (trayer), against an FTP server on localhost:21 set up as config.ini says.
public class MainTest
{
    static FtpServer server;
    /**
     * The "upload" folder on the server's disk; Main.dir from config.ini names it, so files Main
     * stores appear here.
     */
    static File      uploads;
    /**
     * The same clipboard Main reads from and writes links to.
     */
    static Clipboard clipboard = Toolkit.getDefaultToolkit ().getSystemClipboard ();

    @BeforeClass
    public static void start () throws Exception
    {
        // A new temp home on each run keeps files from earlier runs out of the uploads.list()
        // counts.
        File home = Files.createTempDirectory ( "ftp" ).toFile ();
        uploads = new File ( home, "upload" );
        uploads.mkdir ();
        BaseUser user = new BaseUser ();
        user.setName ( "user" );
        user.setPassword ( "pass" );
        user.setHomeDirectory ( home.getPath () );
        // Write permission lets STOR and DELE succeed; the upload and delete tests depend on it.
        user.setAuthorities ( List.of ( new WritePermission () ) );
        FtpServerFactory factory = new FtpServerFactory ();
        factory.getUserManager ().save ( user );
        ListenerFactory listener = new ListenerFactory ();
        // Port 21 is the default FTP port, which the connection uses because Main connects by host
        // name only.
        listener.setPort ( 21 );
        factory.addListener ( "default", listener.createListener () );
        server = factory.createServer ();
        server.start ();
        // Called only after the server is listening; it reads config.ini and adds the tray icon.
        Main.main ( new String [0] );
    }

    @AfterClass
    public static void stop ()
    {
        server.stop ();
    }

    static void click ( int item )
    {
        // The event is null, so this works only while the listeners ignore their event. Indices
        // follow the menu order checked below: 0 copy, 1 delete, 2 separator, 3 upload, 4 close.
        Main.popup.getItem ( item ).getActionListeners () [0].actionPerformed ( null );
    }

    static void clickIcon ()
    {
        // The tests below show that a click refreshes the delete item: it is enabled after an
        // upload and disabled after a delete.
        Main.trayIcon.getMouseListeners () [0].mouseClicked ( null );
    }

    static String clipboardText () throws Exception
    {
        return (String) clipboard.getData ( DataFlavor.stringFlavor );
    }

    static File uploadImage ()
    {
        // 40 by 30 makes 1200 pixels, which the loop fills as x = i % 40 and y = i / 40; for
        // example, i = 41 sets pixel (1, 1) to colour 324679, so neighbouring pixels differ.
        BufferedImage image = new BufferedImage ( 40, 30, BufferedImage.TYPE_INT_RGB );
        for ( int i = 0; i < 1200; i++ )
        {
            image.setRGB ( i % 40, i / 40, i * 7919 );
        }
        return upload ( image );
    }

    static File upload ( Image image )
    {
        // The Transferable offers only imageFlavor and returns the image whatever flavor is asked
        // for.
        clipboard.setContents ( new Transferable ()
        {
            public DataFlavor [] getTransferDataFlavors ()
            {
                return new DataFlavor [] { DataFlavor.imageFlavor };
            }

            public boolean isDataFlavorSupported ( DataFlavor flavor )
            {
                return DataFlavor.imageFlavor.equals ( flavor );
            }

            public Object getTransferData ( DataFlavor flavor )
            {
                return image;
            }
        }, null );
        click ( 3 );
        // The File is returned even when the upload failed, so callers check exists() themselves.
        return new File ( uploads, Main.filename );
    }

    @Test
    public void startAddsTrayIconWithMenuAndReadsConfig ()
    {
        TrayIcon [] icons = SystemTray.getSystemTray ().getTrayIcons ();
        // Exactly one icon, because Main.main runs only once, in start().
        assertEquals ( 1, icons.length );
        assertEquals ( "Clipboard Uploader", icons [0].getToolTip () );
        String [] labels = new String [Main.popup.getItemCount ()];
        for ( int i = 0; i < labels.length; i++ )
        {
            labels [i] = Main.popup.getItem ( i ).getLabel ();
        }
        assertArrayEquals ( new String [] { "Copy most recent link to clipboard",
                "Delete most recently uploaded file", "-", "Upload", "Close" }, labels );
        // These values come from config.ini.
        assertArrayEquals ( new String [] { "localhost", "upload", "user", "pass" },
                new String [] { Main.ftphost, Main.dir, Main.user, Main.pass } );
    }

    @Test
    public void uploadStoresJpegAndCopiesLink () throws Exception
    {
        File uploaded = uploadImage ();
        // The bytes in Main's local tmp copy must equal the bytes the server stored, so the
        // transfer altered nothing.
        assertArrayEquals ( Files.readAllBytes ( new File ( "tmp", Main.filename ).toPath () ),
                Files.readAllBytes ( uploaded.toPath () ) );
        BufferedImage jpeg = ImageIO.read ( uploaded );
        assertEquals ( 40, jpeg.getWidth () );
        assertEquals ( 30, jpeg.getHeight () );
        assertEquals ( "ftp://localhost/upload/" + Main.filename, clipboardText () );
        clickIcon ();
        assertTrue ( Main.popup.getItem ( 1 ).isEnabled () );
    }

    @Test
    public void uploadOfNonBufferedImageWithAlphaStoresJpeg () throws Exception
    {
        ByteArrayOutputStream png = new ByteArrayOutputStream ();
        // The PNG of a transparent ARGB image, passed through Toolkit.createImage, gives an Image
        // that is not a BufferedImage and has alpha, which Main must convert before writing a
        // JPEG; the width of 20 confirms the conversion.
        ImageIO.write ( new BufferedImage ( 20, 10, BufferedImage.TYPE_INT_ARGB ), "png", png );
        Image image = Toolkit.getDefaultToolkit ().createImage ( png.toByteArray () );
        assertEquals ( 20, ImageIO.read ( upload ( image ) ).getWidth () );
    }

    @Test
    public void uploadToMissingDirFailsAndNextUploadWorks ()
    {
        // Clearing the flag first means the assertion below shows that the failed upload did not
        // set it.
        Main.fileToDelete = false;
        Main.dir = "missing";
        uploadImage ();
        // Restored before the assertions so later uploads reach the real folder even if this test
        // fails.
        Main.dir = "upload";
        assertFalse ( Main.fileToDelete );
        assertTrue ( uploadImage ().exists () );
    }

    @Test
    public void uploadOfTextFails ()
    {
        // Counts the files before the upload so the test can show the text upload left the folder
        // unchanged.
        int before = uploads.list ().length;
        clipboard.setContents ( new StringSelection ( "text" ), null );
        assertFalse ( Main.saveClipboardImage () );
        assertEquals ( before, uploads.list ().length );
    }

    @Test
    public void copyPutsLastLinkBack () throws Exception
    {
        uploadImage ();
        // Overwriting the clipboard means only the copy item can bring the link back.
        clipboard.setContents ( new StringSelection ( "other" ), null );
        click ( 0 );
        assertEquals ( "ftp://localhost/upload/" + Main.filename, clipboardText () );
    }

    @Test
    public void deleteRemovesLastUpload ()
    {
        File uploaded = uploadImage ();
        click ( 1 );
        assertFalse ( uploaded.exists () );
        clickIcon ();
        assertFalse ( Main.popup.getItem ( 1 ).isEnabled () );
    }

    @Test
    public void deleteOfMissingFileKeepsItDeletable ()
    {
        // Removing the file on the server's disk makes Main's delete fail, which must leave
        // fileToDelete set.
        uploadImage ().delete ();
        click ( 1 );
        assertTrue ( Main.fileToDelete );
        assertTrue ( uploadImage ().exists () );
    }

    @Test
    public void closeEmptiesTmpAndExits () throws Exception
    {
        uploadImage ();
        // A one-element array lets the anonymous class record the exit code.
        int [] status = { -1 };
        // This manager allows every permission but turns System.exit into a recorded code plus an
        // exception, so closing does not end the test JVM.
        System.setSecurityManager ( new SecurityManager ()
        {
            public void checkPermission ( Permission permission )
            {
            }

            public void checkExit ( int code )
            {
                status [0] = code;
                throw new SecurityException ();
            }
        } );
        try
        {
            click ( 4 );
        }
        catch ( SecurityException e )
        {
        }
        finally
        {
            // Cleared in finally so later tests run without it.
            System.setSecurityManager ( null );
        }
        assertEquals ( 0, status [0] );
        // tmp is Main's local work folder, relative to the working directory; closing must empty
        // it.
        assertEquals ( 0, new File ( "tmp" ).list ().length );
    }
}
