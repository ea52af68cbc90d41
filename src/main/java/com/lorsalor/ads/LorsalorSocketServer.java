package com.lorsalor.ads;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Serves one file over HTTP on a local port, one connection at a time. Every response uses the
 * same fixed header, with Content-Length taken from size.
 */
public class LorsalorSocketServer implements Runnable {
  
  private static final String TAG="LorsalorSocketServer";

  /**
   * Size of one Ad file.
   */
  int size;
  
  /**
   * File of one AD.
   */
  String file;

  /**
   * Stores whatever server is running or not.
   */
  private volatile boolean isRunning = false;
  
  private class UpdateFile {
    FileInputStream fileStream;
    int count = -1;
    byte data[] = new byte[2048];
  }

  /**
   * Thread.
   */
  Thread t;
  
  /**
   * Server socket.
   */
  ServerSocket serverSocket;
  
  /**
   * Whatever server socket is ready to use.
   */
  boolean serverReady = false; 
  
  
  /**
   * Ctor.
   * @param file    File that will be displayed.
   * @param size    Size of the file in bytes.
   */
  public LorsalorSocketServer(String file, int size) {
    this.file = file;
    this.size = size;
    int tryCnt = 0;
    // Makes up to 5 attempts. Port 0 lets the system pick a free port. If every attempt fails,
    // serverReady stays false and run() returns at once.
    while (!serverReady && (tryCnt < 5)) {
      try {
        serverSocket = new ServerSocket(0, 0,  InetAddress.getLocalHost());
        serverReady = true; 
      } catch (IOException e) {
        e.printStackTrace();
        ++tryCnt;
      }
    }
  }

  /**
   * Server socket main loop.
   */
  @Override
  public void run() {
    
    if (!serverReady || null == serverSocket) {
      Log.e(TAG, "ServerSocket is not ready or null. Abort.");
      return;
    }

    isRunning = true;

    // HTTP response header sent before the file data
    byte[] header = ("HTTP/1.1 200 OK\r\n" +
            "Date: Thus, 1 Jan 1970 00:00:00 GMT\r\n" +
            "Server: LorsalorSocketServer\r\n" +
            "Last-Modified: Thus, 1 Jan 1970 00:00:00 GMT\r\n" +
            "Keep-Alive: timeout=15, max=100\r\n" +
            "Accept-Ranges: bytes\r\n" +
            "Content-Length: "+size +"\r\n"+
            "Connection: close\r\n" +
            "Content-Type: video/3gpp\r\n" +
            "\r\n").getBytes();

    FileInputStream inputStream = null;
    Socket mSocket = null;

    DataInputStream in = null;
    DataOutputStream out = null;

    while (isRunning) {
      try {
        mSocket = serverSocket.accept();
        mSocket.setTcpNoDelay(true);
        // The send buffer is sized for the whole response, header plus file.
        mSocket.setSendBufferSize(size + header.length);

        in = new DataInputStream(mSocket.getInputStream());
        out = new DataOutputStream(mSocket.getOutputStream());

        // read header, skip it (ignore header from systemUA)
        String readLine = in.readLine();
        if (null == readLine) {
          // bad exit, lost connection
          continue;
        }
        // A HEAD request gets only the header. The rest of the request lines are read up to the
        // blank line and discarded.
        boolean needSend = !readLine.startsWith("HEAD");
        while (readLine != null && !readLine.equals("")) {
          readLine = in.readLine();
        }
        // send header
        out.write(header, 0, header.length);
        out.flush();
        if (!needSend) {
          // send only header and continue cycle
          continue;
        }

        // preallocate variable (for minimal GC count ;-) )
        inputStream = new FileInputStream(file);
        byte[] data = new byte[2048];
        int count = inputStream.read(data, 0, data.length);
        int totalSend = count;
        while (count != -1) {
          out.write(data, 0, count);
          count = inputStream.read(data, 0, data.length);
          if (count > 0) {
            totalSend += count;
          }

          // If a read comes back short of a full 2048-byte block before size bytes are sent, the
          // file is treated as still growing. The stream is closed and reopened past totalSend
          // bytes.
          if (totalSend < size && count < 2048) { // data.length is 2048
            inputStream.close();
            if (count > 0)
              out.write(data, 0, count);
            // need update file
            UpdateFile newInput = updateFile(out, totalSend);
            inputStream = newInput.fileStream;
            data = newInput.data;
            // If updateFile found no data, count is -1 here, which ends the send loop.
            count = newInput.count;
            totalSend += count;
          }

          out.flush();
        }
      } catch (IOException e) {
        e.printStackTrace();
      } finally {

        if (inputStream != null) {
          try {
            inputStream.close();
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
        if (mSocket != null) {
          try {
            mSocket.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
        if (in != null) {
          try {
            in.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
        if (out != null) {
          try {
            out.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    }
  }

  /**
   * Returns count -1 and no data when nothing could be read.
   */
  private UpdateFile updateFile(DataOutputStream out, int totalSend) {
    int tryCount = 0;

    UpdateFile newInput = new UpdateFile();

    // Waits up to 10 x 700 ms = 7 s. It stops early once a read returns bytes, or when stop()
    // clears isRunning.
    while (newInput.count < 0 && tryCount < 10 && isRunning) { // 10 tries - 7 seconds
      try {
        // wait 700ms before reading the file again
        Thread.sleep(700);
      }
      catch (Exception e) {
      }
      ++tryCount;
      try {
        newInput.fileStream = new FileInputStream(file);
        // Skips the bytes already sent, so the reply continues where it left off.
        newInput.fileStream.skip(totalSend);
        newInput.count = newInput.fileStream.read(newInput.data, 0, newInput.data.length);
        if (newInput.count < 0)
          newInput.fileStream.close();
      } catch (Exception ne) {
        Log.e(TAG, "UpdateFile Exception");
        try {
          if (newInput.fileStream != null)
            newInput.fileStream.close();
        } catch (Exception e) {
        }
        ne.printStackTrace();
      }
    }

    return newInput;
  }

  /**
   * Start socket server execution.
   */
  public void start() {
    t = new Thread(this);
    t.start();
  }

  /**
   * Stops socket server execution.
   */
  public void stop() {
    isRunning = false;
    // The interrupt wakes the sleep in updateFile. Closing the server socket makes a blocked
    // accept() throw, so the loop can see isRunning is false.
    t.interrupt();
    if (null != serverSocket) {
      try {
        serverSocket.close();
      }
      catch (Exception ne) {
        // ignore
      }
    }
  }
  
  /**
   * Returns port that current server uses.
   * @return Port used or 0 if not available.
   */
  public int getPort() {
    // Returns 0 when no socket was bound.
    if (serverReady) {
      return serverSocket.getLocalPort();
    }
    return 0;
  }
  
  /**
   * Returns address of the current server. Valid until the server will be stopped.
   * @return Address.
   */
  public String getAddress() {
    if (serverReady && serverSocket != null) {
      InetAddress addr = serverSocket.getInetAddress();
      if (addr == null) {
        return "127.0.0.1";
      }
      return addr.getHostAddress();
    } else {
      Log.w(TAG, "Warning, ServerSocket is not ready or null");
      return "127.0.0.1";
    }
  }
}
