/*
 * Copies an input stream to an output stream in 1 KB chunks and closes both streams on success or
 * on IOException. It returns true only when reading, writing and closing all succeeded; an error
 * is logged and gives false.
 */
package com.nortavo.game.cache;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {

    public static boolean copyStream(InputStream in, OutputStream out){
        byte[] buffer = new byte[1024];

        int len = 0;
        try{
            while ( (len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.close();
            in.close();
            return true;
        }
        catch(IOException e){
            Log.d("",e.toString());
            try { out.close(); } catch (IOException ignored) {}
            try { in.close(); } catch (IOException ignored) {}
        }
        return false;
    }

}
