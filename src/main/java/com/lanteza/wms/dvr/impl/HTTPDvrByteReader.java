/*
 * An HTTP client on the base reader's socket that sends one GET per call and reads the whole
 * response into memory. readDirect builds the request text in the shared msgBuf and resends it,
 * reconnecting as needed, for up to maxRetries attempts until a 2xx response with a body buffer
 * arrives. It also counts uses, so the connection is closed after maxUsesBeforeReconnect calls.
 * sendRequest writes the command and grows its buffer until the header parses, then sizes the
 * buffer to the content length and keeps reading. It closes the connection on failure or when the
 * response is not keep-alive.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.io.HTTPByteReader;
import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;

public class HTTPDvrByteReader extends HTTPByteReader
{
    private static final Class<HTTPDvrByteReader> loggerClass;
    
    public HTTPDvrByteReader(final String hostname, final int hostPort)
    {
        super(hostname, hostPort);
    }
    
    /**
     * msgBuf is cleared first, so each call builds the request from scratch: the request line, the
     * host line, an optional user agent line, then fixed closing lines.
     */
    protected void getGetCommand(final String path) {
        super.msgBuf.setLength(0);
        super.msgBuf.append(Base64.copyValueOf("", -94 + 118) + this.getRequestPath(path, super.host, super.port) + FileChunk.getChars(51 * 59, "") + Base64.copyValueOf("", 18 - -22));
        super.msgBuf.append(FileChunk.getChars(34 + 9, "") + super.host + "" + super.port + FileChunk.getChars(17 * 41, ""));
        if (super.userAgent != null) {
            super.msgBuf.append(Base64.copyValueOf("", 959 / 166) + super.userAgent + FileChunk.getChars(-48 - -50, ""));
        }
        super.msgBuf.append(Base64.copyValueOf("", 95 + 110));
        super.msgBuf.append(Base64.copyValueOf("", 7 - -48));
        super.msgBuf.append(Base64.copyValueOf("", 9 - 28));
    }
    
    public HTTPByteReaderResult readDirect(final String requestPath) {
        HTTPByteReaderResult result = null;
        super.reqPath = requestPath;
        this.getGetCommand(requestPath);
        // The command bytes are built once and resent on every attempt, using the platform default
        // charset.
        final byte[] cmd = super.msgBuf.toString().getBytes();
        // With maxRetries at zero or below, no attempt is made and null is returned, but the use
        // is still counted.
        for (int retry = 0; retry < super.maxRetries; ++retry) {
            super.debugPrefix = FileChunk.getChars(6 + 20, "") + retry + Base64.copyValueOf("", 7 * 61);
            // Reconnects only when the connection is closed. If it is still not open, this attempt
            // is skipped and the loop continues.
            if (!this.isOpen()) {
                this.reconnect();
            }
            if (this.isOpen()) {
                final SendResult sendResult = this.sendRequest(cmd, 0, false);
                // A non-2xx status or a missing buffer leaves the result null, so the loop tries
                // again.
                if (sendResult != null && sendResult.buffer != null && sendResult.status >= 200 && sendResult.status < 300) {
                    result = new HTTPByteReaderResult();
                    result.buffer = sendResult.buffer;
                    result.contentLength = sendResult.contentLength;
                    result.headerLength = sendResult.headerLength;
                }
                if (result != null) {
                    break;
                }
            }
        }
        final HTTPDvrByteReader httpDvrByteReader = this;
        // One use is counted per call, whether or not it succeeded. For example, with
        // maxUsesBeforeReconnect at 3, the third call closes the connection and resets the count.
        ++httpDvrByteReader.uses;
        if (super.uses >= super.maxUsesBeforeReconnect) {
            super.uses = 0;
            this.close();
        }
        return result;
    }
    
    @Override
    public SendResult sendRequest(final byte[] cmd, final int start, final boolean loadStreamOnFail) {
        // Returns null when there is no socket, so readDirect treats the attempt as failed.
        if (super.socket == null) {
            return null;
        }
        OutputStream os;
        InputStream is;
        try {
            os = super.socket.getOutputStream();
            is = super.socket.getInputStream();
        }
        catch (Exception e) {
            return null;
        }
        if (os == null || is == null) {
            return null;
        }
        SendResult result = new SendResult();
        // The initial capacity is start plus 4096 bytes. Until the header is parsed, the buffer
        // grows by 1024 bytes each time it fills.
        result.buffer = new byte[start + 4096];
        try {
            os.write(cmd);
            int write = 0;
            int read = 0;
            int available = 0;
            // Reads until the header is parsed and then, unless loadStreamOnFail is set, until
            // write reaches result.size().
            do {
                available = result.buffer.length - write;
                if (available <= 0) {
                    final byte[] tmpBuf = new byte[result.buffer.length + 1024];
                    System.arraycopy(result.buffer, 0, tmpBuf, 0, result.buffer.length);
                    result.buffer = tmpBuf;
                    available = result.buffer.length - write;
                }
                read = is.read(result.buffer, write, available);
                // The stream ended before the response was complete, so the partial result is
                // dropped and the connection is closed below.
                if (read == -1) {
                    result = null;
                    break;
                }
                write += read;
                if (!result.gotHeader) {
                    // The header is parsed again from the start of the buffer after each read,
                    // until it succeeds.
                    super.parseHeader(result, result.buffer, 0, write, loadStreamOnFail);
                    if (result.gotHeader) {
                        // Rejects a negative content length, or a total that cannot fit in a Java
                        // array. For example, 300 bytes read plus a content length of
                        // 2,147,483,500 exceeds Integer.MAX_VALUE (2,147,483,647).
                        if (result.contentLength < 0 || (long)write + result.contentLength > Integer.MAX_VALUE) {
                            result = null;
                            break;
                        }
                        // size the buffer for the whole body once the header is known
                        final byte[] tmpBuf2 = new byte[write + (int)result.contentLength];
                        // Keeps the header and any body bytes already read at the front of the
                        // resized buffer.
                        System.arraycopy(result.buffer, 0, tmpBuf2, 0, write);
                        result.buffer = tmpBuf2;
                        available = result.buffer.length - write;
                    }
                }
            } while (!result.gotHeader || write < result.size() && !loadStreamOnFail);
        }
        catch (Exception e2) {
            // Any I/O or parsing exception is logged with the context path, and the result is
            // discarded.
            WMSLoggerFactory.getLogger(HTTPDvrByteReader.loggerClass).error(Base64.copyValueOf("", 51 + 104) + this.getConextPath() + FileChunk.getChars(805 / 152, "") + e2.toString());
            result = null;
        }
        // Any failure closes the socket, so the next readDirect attempt reconnects. A successful
        // response without keep-alive also closes the socket.
        if (result == null) {
            this.close();
        }
        else if (!result.keepAlive) {
            this.close();
        }
        return result;
    }
    
    static {
        loggerClass = HTTPDvrByteReader.class;
    }
}
