/*
 * Checks installed application folders for updates and applies them. main takes the folder list,
 * server URL and extraction folder from ./update.properties, or from the command-line arguments
 * when the file or any of those keys is missing, and then runs one update per folder. Each update
 * posts the first line of the folder's version.txt to the server with retries. It parses the reply
 * into a download link with an optional MD5 checksum and size, then downloads Temp.zip, verifies
 * it and extracts it. The static sleep value sets the pause between retries and both download
 * timeouts, so main sets it before any update starts.
 */
package cl.velvotec.upd;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import javax.swing.JOptionPane;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;

public class JettyUpdate {
    /**
     * Milliseconds. It is the pause between server retries and the connect and read timeout for
     * the download, and main may overwrite it from the timeout property.
     */
    private static  int sleep =10000;
    public static void main(String[] args) {

        String pathProperties = "./update.properties";
        File f = new File(pathProperties);
        if(f.exists() && !f.isDirectory()) {
            Properties archProps = loadProperties(pathProperties);
            String folders = archProps.getProperty("apps");
            String unzipFolder = archProps.getProperty("unzip");
            String URL = archProps.getProperty("URL");
            String timeoutStr =  archProps.getProperty("timeout");
            // An empty or absent timeout keeps the 10000 ms default, while a non-numeric value
            // throws NumberFormatException out of main.
            if(timeoutStr!=null && !timeoutStr.equals("")){
                sleep = Integer.parseInt(timeoutStr);
            }
            // apps, unzip and URL must all be present and non-empty to use the file. Otherwise the
            // arguments are used, and then at least three of them are needed.
            if (folders == null || unzipFolder == null || URL== null || folders.isEmpty() || unzipFolder.isEmpty() || URL.isEmpty()) {
                UpdateArgs(args);
            }else{
                UpdateProperties( folders ,URL ,unzipFolder);
            }
        }else{
            UpdateArgs(args);
        }

    }

    /**
     * Every exception is swallowed, so a file that cannot be opened or parsed yields an empty
     * Properties, and callers then get null for each key.
     */
    public static Properties loadProperties(String path) {

        Properties properties = new Properties();

        InputStream is = null;

        try {
            System.out.println("path:"+path);
            is = new FileInputStream(path);
            properties.load(is);
        } catch (Exception ex) {
        } finally {
            try {
                if (is != null){
                    is.close();
                }
            } catch (IOException ex) {

            }
        }

        return properties;

    }

    public static  String Update(String folder ,String URL, String unzipFolder) {
        String ret="";
        String resp = PedirDescarga(folder,URL);
        // An empty reply means the folder has no version.txt or every post failed, so nothing is
        // downloaded.
        if(resp.equals("")) {
            System.out.println("ERROR: No se encontro descarga!");
        } else{
            String[] parms =  resp.split(";");
            String downloadUrl = "";
            String checksum="";
            Long size=0L;
            if (parms.length==1) {
                downloadUrl = parms[0];
            }else{
                downloadUrl = parms[0];
                checksum= parms[1];
                size = Long.parseLong(parms[2]);
            }
            ret = Update (folder, unzipFolder, downloadUrl, checksum, size);
        }
        return ret;
    }

    /**
     * The arguments are read in the order folder, extraction folder, server URL, which is not the
     * parameter order of Update(folder, URL, unzipFolder).
     */
    public static  String UpdateArgs(String[] args){
        String folder = args[0];
        String unzipFolder = args[1];
        String URL = args[2];
        return Update(folder,URL,unzipFolder);
    }

    public static String  UpdateProperties(String folders ,String URL ,String unzipFolder) {
        String ret="";
        // "*" updates every subdirectory of the working directory. Any other value is read as a
        // semicolon-separated list of folder names, and the loop continues after a folder whose
        // update fails.
        if(folders.equals("*")) {
            File[] directories = new File("./").listFiles(File::isDirectory);
            for (File directory : directories) {
                String folder = directory.getPath();
                System.out.println("Iniciando actualizacion de "+folder);
                Update("./"+folder ,URL, unzipFolder);
            }

        }else{
            String[] folderArray =  folders.split(";");
            for (String folder : folderArray) {
                System.out.println("Iniciando actualizacion de "+folder);
                Update("./"+folder,URL, unzipFolder);
            }
        }
        return ret;
    }

    /**
     * Returns the server reply for this folder's installed version, or an empty string. If
     * version.txt does not exist, the server is never contacted.
     */
    public static String  PedirDescarga(String folder , String URL ) {
        String resp = "";
        File file = new File(folder +"/version.txt") ;
        if(!file.exists()){
            return resp;
        }
        GXPostSender sender = new GXPostSender();
        String vr="";

        try {

            BufferedReader br = new BufferedReader(new FileReader(folder +"/"  + "version.txt"));
            vr = br.readLine();
            br.close();
        } catch (Exception e) {
            System.out.println("Su instalacion es nueva o esta muy desactualizada. Se esta descargando VelvotecAPP, por favor espere unos minutos");
        }
        System.out.println("Version encontrada:"+vr);

        boolean timeout=true;
        int reintento=0;
        // At most four posts are made. Each failure increments reintento, and once it passes 3 the
        // loop stops with resp unchanged. With sleep at 10000 that adds three waits of about 30
        // seconds in total.
        while(timeout) {
            timeout=false;
            try {
                if(reintento>0) {
                    Thread.sleep(sleep);
                }
                resp = sender.sendPost(URL, "fecha=" + vr);
            } catch (Exception e) {
                timeout = true;
                reintento++;
                if(reintento >3)
                    timeout=false;
            }
        }
        return resp;
    }

    /**
     * Downloads downloadUrl to the folder's Temp.zip, checks it and extracts it into unzipFolder.
     * Any exception, including a bad URL or an unparsable content-length, is printed, and the
     * method still returns an empty string.
     */
    public static String  Update(String folder, String unzipFolder,String downloadUrl,  String checksum, Long size) {
        System.out.println("Link Descarga:"+downloadUrl);
        String ret="";
        try {
            File file = new File(folder + "Temp.zip") ;
            if (file.exists() ) {
                if(file.delete()){
                    System.out.println(file.getName() + " fue borrado");
                }else{
                    System.out.println("Fallo eliminacion de err.txt");
                }
            }

            String dstFolder = folder ;
            // The separator makes the later folder + "Temp.zip" and folder + "err.txt" paths land
            // inside the folder.
            if(!dstFolder.endsWith(File.separator) && !dstFolder.endsWith("/"))
                dstFolder +=File.separator;
            File dstFile = new File(dstFolder);
            if (!dstFile.exists())
                dstFile.mkdirs();
            folder = dstFolder;

            //guardo zip en Temp.zip
            dstFile = new File(folder + "Temp.zip");
            URL urlD = new URL(downloadUrl);
            // This connection only reads the content-length header. Its stream is closed, and
            // copyURLToFile fetches the file again.
            URLConnection ucon = urlD.openConnection();
            ucon.connect();
            String contentLengthStr = ucon.getHeaderField("content-length");
            // The value is -1 when the header is missing, so the length check below then accepts
            // any file size.
            int contentLength = contentLengthStr == null ? -1 : Integer.parseInt(contentLengthStr);
            ucon.getInputStream().close();
            System.out.println("Se van a descargar ..." + contentLength);
            FileUtils.copyURLToFile(urlD, dstFile, sleep, sleep);
            System.out.println("Finalizo la descarga, se descargaron:"+dstFile.length());
            // A file shorter than the announced length is reported as failed without verification
            // or extraction.
            if (dstFile.length()>=contentLength) {
                // verifico que el tamaño sea el mismo
                long fileSize=dstFile.length();
                boolean success = true;
                // A bare-URL reply has an empty checksum, so the file is extracted without hash or
                // size checks.
                if(!checksum.equals("")) {
                    System.out.println("Comprobando archivos ...");
                    String dChecksum = Checksum(folder + "Temp.zip");
                    System.out.println("Checksum 1:["+checksum+"]");
                    System.out.println("Checksum 2:["+dChecksum+"]");
                    System.out.println("Size 1:["+size+"]");
                    System.out.println("Size 2:["+dstFile.length()+"]");
                    // The digests are compared as plain strings, so the server value must equal
                    // the lowercase md5Hex output exactly.
                    if (!dChecksum.equals(checksum) ) {
                        success = false;
                    }
                    if(size != fileSize)
                        success = false;
                }
                System.out.println("Success ="+success);
                // Any earlier err.txt is removed here. It is recreated only when a full.zip
                // download fails the checks.
                File fileErr = new File(folder + "err.txt") ;
                if (fileErr.exists() ) {

                    if(fileErr.delete()){
                        System.out.println(fileErr.getName() + " fue borrado");
                    }else{
                        System.out.println("Fallo eliminacion de err.txt");
                    }
                }
                if (success) {
                    System.out.println("Descarga exitosa, descomprimiendo...");
                    UnZip unZip = new UnZip();
                    unZip.unZipIt(folder + "Temp.zip", unzipFolder);
                    file = new File(folder + "Temp.zip") ;
                    if (file.exists() ) {
                        if(file.delete()){
                            System.out.println(file.getName() + " fue borrado");
                        }else{
                            System.out.println("Fallo eliminacion de err.txt");
                        }
                    }

                } else {
                    System.out.println("Descarga fallo");
                    // Only full-package failures show a Swing dialog, which blocks this thread
                    // until it is dismissed.
                    if(downloadUrl.contains("full.zip")){
                        JOptionPane.showMessageDialog(null, "Ha ocurrido una falla en la descarga");
                        fileErr.createNewFile();
                    }
                }
            } else{
                System.out.println("Descarga fallo");
            }

        } catch (Exception e) {
            System.out.println("Falla en el proceso de descarga:");
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns the lowercase hex MD5 of the file, or an empty string when the file cannot be read,
     * which never equals a non-empty expected checksum.
     */
    public static String Checksum(String path) {
        String checksum="";
        try (InputStream is = Files.newInputStream(Paths.get(path))) {
            checksum = DigestUtils.md5Hex(is);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return checksum;
    }

}
