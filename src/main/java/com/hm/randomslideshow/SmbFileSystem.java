package com.hm.randomslideshow;

import android.content.Context;
import android.content.SharedPreferences;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.mserref.NtStatus;
import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.mssmb2.SMBApiException;
import com.hierynomus.mssmb2.messages.SMB2Echo;
import com.hierynomus.protocol.commons.concurrent.Futures;
import com.hierynomus.protocol.transport.TransportException;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.SmbConfig;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.common.SMBRuntimeException;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.File;
import com.rapid7.client.dcerpc.mssrvs.ServerService;
import com.rapid7.client.dcerpc.mssrvs.dto.NetShareInfo1;
import com.rapid7.client.dcerpc.transport.RPCTransport;
import com.rapid7.client.dcerpc.transport.SMBTransportFactories;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class SmbFileSystem {

    /**
     * Carries an Errors code. readFile and getFileSize throw it with the failed reconnect result
     * or with Errors.GENERIC, so callers read the reason through getError.
     */
    public static class SmbFsException extends Exception {
        int error;

        SmbFsException(int error) {
            this.error = error;
        }

        public int getError() {
            return error;
        }
    }

    /**
     * Called once per listed entry. A negative return stops the listing and becomes its result,
     * zero drops the entry, and a positive value keeps it in the output list.
     */
    public interface SmbListCallback {
        int onFileListed(FileItem file);
    }

    /**
     * Created lazily and without synchronization; the Context passed by the first caller is kept
     * for every later call.
     */
    private static SmbFileSystem singleton = null;
    private final Context appContext;
    private Connection connection;
    private Session session;
    private DiskShare diskShare;

    private String server, user, password;
    private int port;
    private String currentShare;
    /**
     * Set by cancel and cleared at the start of listDirectory; both listing loops test it before
     * each entry and return Errors.CANCELED when it is set.
     */
    private boolean cancelSignal;
    /**
     * When true, readFile and getFileSize always make ensureConnectionAlive send an echo, rather
     * than only checking local connection flags on the first attempt.
     */
    private boolean modeSingleFile;
    private SharedPreferences.OnSharedPreferenceChangeListener prefListener;
    /**
     * Kept from the last connect so listShares can authenticate a second session with the same
     * credentials.
     */
    private AuthenticationContext auth;

    private SmbFileSystem(Context context) {
        appContext = context;
        modeSingleFile = false;
    }

    public static SmbFileSystem getSingleton(Context context) {
        if (singleton == null) {
            singleton = new SmbFileSystem(context);
        }
        return singleton;
    }

    public String getHost() {
        return server;
    }

    public void setMode(boolean isSingleMode) {
        modeSingleFile = isSingleMode;
    }

    private static String[] splitSmbPath(String smbPath) {
        String[] ret = new String[]{null, null};
        if (!smbPath.startsWith("smb://"))
            throw new IllegalArgumentException("Must start with smb://");

        if (smbPath.length() == 6) return ret;

        int slashes = smbPath.indexOf('/', 6);
        if (slashes < 0) {
            ret[0] = smbPath.substring(6);
        } else {
            ret[0] = smbPath.substring(6, slashes);
            ret[1] = smbPath.substring(slashes + 1);
        }

        return ret;
    }

    /**
     * The soft check only looks at local object state. The hard check also sends an SMB2 echo and
     * waits up to 3 seconds, so a link the server dropped without notice is caught. Any exception
     * during the echo counts as disconnected.
     */
    private boolean isConnected(boolean hard) {
        if (connection == null || session == null || diskShare == null ||
                !connection.isConnected() || !diskShare.isConnected()) return false;
        if (!hard) return true;
        try {
            SMB2Echo echo = new SMB2Echo(connection.getNegotiatedProtocol().getDialect());
            Futures.get(session.send(echo), 3000, TimeUnit.MILLISECONDS, TransportException.Wrapper);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Returns 0 when the connection is usable. Otherwise it closes what is left and returns
     * connect()'s code, and connect() also reattaches currentShare.
     */
    private int ensureConnectionAlive(boolean hard) {
        if (!isConnected(hard)) {
            try {
                close();
            } catch (IOException ignored) {
            }
            return connect();
        }
        return 0;
    }

    /**
     * Fields are reset only while the connection still reports connected; stale objects from a
     * dropped link stay until connect replaces them.
     */
    private void close() throws IOException {
        if (connection != null && connection.isConnected()) {
            connection.close(true);
            connection = null;
            diskShare = null;
            session = null;
        }
    }

    /**
     * Closing the connection makes a list or read that is in progress fail inside the library. The
     * flag makes the listing loops return Errors.CANCELED at their next entry.
     */
    public void cancel() {
        cancelSignal = true;
        try {
            close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new SMBClient on each call with a 15 s read timeout, an 8 s transact timeout and a
     * 30 s socket timeout. A port of zero or less falls back to
     * SlideshowSettings.DEFAULT_SMB_PORT, and a null or empty user means an anonymous login. Logon
     * failures map to AUTHENTICATION_FAILED; timeouts, refused connections and unknown hosts map
     * to HOST_UNREACHABLE; anything else maps to NETWORK. With connectShare false it stops after
     * authentication, which is what listShares needs.
     */
    private int connect(boolean connectShare) {

        getUserSettings();
        SmbConfig cfg = SmbConfig.builder()
                .withReadTimeout(15, TimeUnit.SECONDS)
                .withTransactTimeout(8, TimeUnit.SECONDS)
                .withSoTimeout(30, TimeUnit.SECONDS).build();
        SMBClient client = new SMBClient(cfg);
        Session session;
        // Clearing these first makes isConnected report false if any later step fails.
        connection = null;
        diskShare = null;

        try {
            int portnum = port;
            if (portnum <= 0) portnum = SlideshowSettings.DEFAULT_SMB_PORT;
            connection = client.connect(server, portnum);
            if (!connection.isConnected()) return Errors.NETWORK;
            if (user != null && user.length() > 0) {
                auth = new AuthenticationContext(user, password.toCharArray(), server);
            } else {
                auth = AuthenticationContext.anonymous();
            }
            session = connection.authenticate(auth);
            this.session = session;
        } catch (SMBApiException ex) {
            Utils.Log("status  = " + String.format("%x", ex.getStatusCode()));
            ex.printStackTrace();
            if (ex.getStatus() == NtStatus.STATUS_LOGON_FAILURE || ex.getStatus() == NtStatus.STATUS_LOGON_TYPE_NOT_GRANTED)
                return Errors.AUTHENTICATION_FAILED;
            return Errors.NETWORK;
        } catch (SocketTimeoutException | ConnectException | UnknownHostException e) {
            return Errors.HOST_UNREACHABLE;
        } catch (Exception e) {
            Utils.Log("Generic exception");
            e.printStackTrace();
            return Errors.NETWORK;
        }

        if (session == null) return Errors.AUTHENTICATION_FAILED;

        if (!connectShare)
            return 0;

        return connectShare(session);
    }

    private int connect() {
        return connect(true);
    }

    /**
     * A share that is not a disk share fails the cast and yields SMB_PIPE. An unknown share name
     * yields SHARE_NOT_FOUND.
     */
    private int connectShare(Session session) {
        try {
            diskShare = (DiskShare) session.connectShare(currentShare);
        } catch (SMBApiException ex) {
            ex.printStackTrace();
            if (ex.getStatus() == NtStatus.STATUS_BAD_NETWORK_NAME)
                return Errors.SHARE_NOT_FOUND;
            return Errors.NETWORK;
        } catch (SMBRuntimeException srex) {
            srex.printStackTrace();
            return Errors.NETWORK;
        } catch (ClassCastException ce) {
            return Errors.SMB_PIPE;
        }
        if (diskShare == null) return Errors.SHARE_NOT_FOUND;
        return 0;
    }

    /**
     * Connects without a share when needed. It then authenticates a separate session with the
     * saved credentials and asks the server service for level-1 share info. Each share is reported
     * as a directory FileItem. A share enters the list only when the listener returns a positive
     * value, so with no listener the list stays empty. An empty server reply gives
     * SHARE_NOT_FOUND.
     */
    private int listShares(ArrayList<FileItem> shares, SmbListCallback listener) {
        if (connection == null || !connection.isConnected() || session == null) {
            int ret = connect(false);
            if (ret < 0) return ret;
        }
        shares.clear();
        try {
            Session session = null;
            try {
                session = connection.authenticate(auth);
                RPCTransport transport = SMBTransportFactories.SRVSVC.getTransport(session);
                ServerService service = new ServerService(transport);
                List<NetShareInfo1> fetchedShares = service.getShares1();
                if (fetchedShares.size() == 0)
                    return Errors.SHARE_NOT_FOUND;
                for (NetShareInfo1 share : fetchedShares) {
                    if (cancelSignal) return Errors.CANCELED;
                    // skip shares whose type has the high (special share) bit set
                    if ((share.getType() & 0x80000000) != 0)
                        continue;
                    FileItem file = FileItem.fromSmb(share.getNetName(), true, 0);
                    if (listener != null) {
                        int ret = listener.onFileListed(file);
                        if (ret < 0) return ret;
                        if (ret > 0)
                            shares.add(file);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                return Errors.NETWORK;
            } finally {
                // Every return above also closes the second session.
                if (session != null) {
                    try {
                        session.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            return 0;
        } catch (SMBRuntimeException smbex) {
            smbex.printStackTrace();
            return Errors.NETWORK;
        }
    }

    public int listDirectory(String dir, ArrayList<FileItem> folders,
                             ArrayList<FileItem> videos, SmbListCallback listener) {

        cancelSignal = false;
        folders.clear();
        videos.clear();

        if (!dir.startsWith("smb://"))
            throw new IllegalArgumentException("Invalid smb path " + dir);

        // Checked before splitSmbPath, because the bare root has no share for the comparison
        // below.
        if (dir.length() == 6) return listShares(folders, listener);

        String[] path = splitSmbPath(dir);
        if (!path[0].equals(currentShare)) {
            currentShare = path[0];
            try {
                close();
            } catch (IOException exc) {
                exc.printStackTrace();
                return Errors.GENERIC;
            }
        }

        int ret = ensureConnectionAlive(true);
        if (ret < 0) return ret;

        try {
            for (FileIdBothDirectoryInformation item : diskShare.list(path[1])) {

                if (cancelSignal) return Errors.CANCELED;

                String name = item.getFileName();
                if (name.equals(".") || name.equals("..")) continue;

                String filename;
                if (path[1] == null)
                    filename = path[0] + "/" + name;
                else
                    filename = path[0] + "/" + path[1] + "/" + name;

                FileItem file;
                if ((item.getFileAttributes() & FileAttributes.FILE_ATTRIBUTE_DIRECTORY.getValue()) != 0)
                    file = FileItem.fromSmb(filename, true, 0);
                else
                    file = FileItem.fromSmb(filename, false, item.getEndOfFile());

                if (listener != null) {
                    ret = listener.onFileListed(file);
                    if (ret < 0)
                        return ret;
                    if (ret <= 0) continue;

                    if (file.isDir) folders.add(file);
                    else videos.add(file);
                }
            }
        } catch (SMBApiException ex) {
            if (ex.getStatus() == NtStatus.STATUS_OBJECT_NAME_NOT_FOUND)
                return Errors.DIRECTORY_NOT_FOUND;
            if (ex.getStatus() == NtStatus.STATUS_ACCESS_DENIED)
                return Errors.ACCESS_DENIED;
            ex.printStackTrace();
            return Errors.NETWORK;
        } catch (SMBRuntimeException srex) {
            srex.printStackTrace();
            return Errors.NETWORK;
        }
        // The count of entries the listener kept, which is zero or more, so callers can tell it
        // apart from error codes.
        return folders.size() + videos.size();
    }

    /**
     * FILE_OPEN opens only an existing file, never creates one. Full share access lets the file be
     * read while other clients have it open.
     */
    private File getFileForReading(String filename) {
        return diskShare.openFile(filename, EnumSet.of(AccessMask.GENERIC_READ),
                null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null);
    }

    /**
     * On the first attempt it reconnects only if the share changed, and it sends an echo only in
     * single-file mode. If reconnecting fails, it calls itself once with retry true; that forces a
     * close and a hard check, and a second failure throws SmbFsException with the code.
     */
    private InputStream readFile(String file, AtomicLong filesize, boolean retry) throws SmbFsException {

        String[] path = splitSmbPath(file);
        if (path[1] == null)
            throw new IllegalArgumentException("Invalid smb path here " + file);

        if ((retry || !path[0].equals(currentShare))) {
            currentShare = path[0];
            try {
                close();
            } catch (IOException exc) {
                exc.printStackTrace();
            }
        }

        int ret = ensureConnectionAlive(modeSingleFile || retry);
        if (ret < 0) {
            if (retry)
                throw new SmbFsException(ret);
            try {
                close();
            } catch (IOException ignored) {
            }
            return readFile(file, filesize, true);
        }

        File smbfile = getFileForReading(path[1]);
        if (filesize != null) {
            try {
                // Allocation size is the space the server reserved for the file and can exceed the
                // byte length that getFileSize reports.
                filesize.set(smbfile.getFileInformation().getStandardInformation().getAllocationSize());
            } catch (SMBRuntimeException exc) {
                // Closes the handle before rethrowing, so the open file does not remain on the
                // server.
                smbfile.close();
                throw exc;
            }
        }

        // Closing this stream also closes the SMB file handle. The isOpen guard makes a repeated
        // close do nothing, and a failure to close the handle is logged, not thrown.
        return new FilterInputStream(smbfile.getInputStream()) {
            boolean isOpen = true;

            @Override
            public void close() throws IOException {
                if (isOpen) {
                    super.close();
                    isOpen = false;
                    try {
                        smbfile.close();
                    } catch (SMBRuntimeException rtex) {
                        Utils.Log("SMBRuntimeException on close");
                    }
                }
            }
        };
    }

    public InputStream readFile(String file, AtomicLong filesize) throws SmbFsException {
        return readFile(file, filesize, false);
    }

    /**
     * Uses the same switch-reconnect-retry steps as readFile, but a failing close throws GENERIC
     * here. It returns the end-of-file value, the byte length, and the finally block closes the
     * handle on every path.
     */
    private long getFileSize(String file, boolean retry) throws SmbFsException {

        String[] path = splitSmbPath(file);
        if (path[1] == null)
            throw new IllegalArgumentException("Invalid smb path here " + file);

        if ((retry || !path[0].equals(currentShare))) {
            currentShare = path[0];
            try {
                close();
            } catch (IOException exc) {
                exc.printStackTrace();
                throw new SmbFsException(Errors.GENERIC);
            }
        }
        int ret = ensureConnectionAlive(modeSingleFile || retry);
        if (ret < 0) {
            if (retry) throw new SmbFsException(ret);
            try {
                close();
            } catch (IOException ignored) {
            }
            return getFileSize(file, true);
        }

        File smbfile = getFileForReading(path[1]);
        try {
            return smbfile.getFileInformation().getStandardInformation().getEndOfFile();
        } finally {
            smbfile.close();
        }
    }

    public long getFileSize(String file) throws SmbFsException {
        return getFileSize(file, false);
    }

    /**
     * Read on every connect, so edited settings apply at the next reconnect; the anonymous flag
     * overrides any stored username. The listener is registered once and kept in a field, because
     * SharedPreferences holds its listeners only weakly.
     */
    private void getUserSettings() {
        SlideshowSettings settings = SlideshowSettings.getSingleton(appContext);
        server = settings.getSmbHost();
        user = settings.getSmbUsername();
        password = settings.getSmbPassword();
        port = settings.getSmbPort();
        if (settings.isSmbAnonymous())
            user = null;
        if (prefListener == null) {
            prefListener = (sharedPreferences, key) -> preferencesChanged(key);
            settings.getPreferences().registerOnSharedPreferenceChangeListener(prefListener);
        }
    }

    /**
     * Cancels current work and closes the connection, so the next call reconnects with the new
     * settings.
     */
    private void preferencesChanged(String key) {
        if (key.startsWith("smb")) {
            cancel();
        }
    }
}
