/*
 * Manages an H2 database kept in a subfolder of the metadata folder named after the database id.
 * start() opens one embedded JDBC connection and then starts an H2 TCP server on a free port, and
 * stop() shuts both down. The folder and URL from start() also feed the maintenance helpers: a
 * live BACKUP through the open connection, and the file-based H2 tools that restore a zip, dump to
 * a SQL script and replay that script. databasePath is set only by start(), so every method that
 * uses it needs start() to have run once.
 */
package com.renritor.ent.qmdb.server;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.h2.Driver;
import org.h2.tools.Recover;
import org.h2.tools.Restore;
import org.h2.tools.RunScript;
import org.h2.tools.Server;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.utils.GeneralUtils;

public class EmbeddedDatabase {
    private static final Log log = Log.getLog(EmbeddedDatabase.class);

    private final String databaseId;
    private File databasePath;
    private Server h2Server;
    private Connection h2Connection;
    /**
     * When true, makeURL adds settings that open the file in H2's older page-store format; it only
     * affects connections made after it is set.
     */
    private boolean oldFormat = false;

    public EmbeddedDatabase(String databaseId) {
        this.databaseId = databaseId;
    }

    public String getDatabaseId() {
        return databaseId;
    }

    public File getDatabasePath() {
        return databasePath;
    }

    public boolean isOldFormat() {
        return oldFormat;
    }

    public void setOldFormat(boolean oldFormat) {
        this.oldFormat = oldFormat;
    }

    public void start() throws DBException {
        // The path is resolved on every start, so a folder deleted between stop() and start() is
        // created again; mkdir makes only this last level, so the metadata folder must already
        // exist.
        databasePath = new File(GeneralUtils.getMetadataFolder(), databaseId);
        if (!databasePath.exists()) {
            if (!databasePath.mkdir()) {
                throw new DBException("Can't create QM database data folder: " + databasePath.getAbsolutePath());
            }
        }

        Properties props = new Properties();
        final String h2URL = makeURL();
        try {
            this.h2Connection = new Driver().connect(h2URL, props);
        } catch (SQLException e) {
            throw new DBException("Error openings H2 connection [" + h2URL + "]", e);
        }

        try {
            // Start embedded server on some unused port
            int freePort;
            // Binding port 0 lets the OS choose a free port, and the socket is closed right away
            // so the H2 server can take that number; a fixed port is used if the probe fails.
            try (ServerSocket s = new ServerSocket(0)) {
                freePort = s.getLocalPort();
            } catch (IOException e) {
                log.warn(e);
                freePort = 9123;
            }
            this.h2Server = Server.createTcpServer(
                "-tcpPort", String.valueOf(freePort));
            this.h2Server.start();
        } catch (Exception e) {
            throw new DBException("Error starting H2 server", e);
        }
    }

    private String makeURL() {
        // The file name repeats the folder name, e.g. an id of qmdb gives <metadata>/qmdb/qmdb, to
        // which H2 adds its own file suffix.
        File dbFile = new File(databasePath, databaseId);
        String url = "jdbc:h2:" + dbFile.getAbsolutePath();
        if (oldFormat) {
            url += ";MV_STORE=FALSE;MVCC=FALSE";
        }
        return url;
    }

    public void stop() throws DBException {
        // The server stops before the connection closes; if close() throws, h2Connection stays set
        // and isRunning() still returns true.
        if (this.h2Server != null) {
            this.h2Server.stop();
        }
        if (this.h2Connection != null) {
            try {
                this.h2Connection.close();
            } catch (SQLException e) {
                throw new DBException("Error closing H2 connection", e);
            }
            this.h2Connection = null;
        }
    }

    public Connection getConnection() {
        return this.h2Connection;
    }

    /**
     * Running from start() until stop().
     */
    public boolean isRunning() {
        return this.h2Connection != null;
    }

    public void backupDatabase(File toFile) throws DBException {
        if (this.h2Connection == null) {
            throw new DBException("H2 server not started");
        }
        try (Statement dbStat = this.h2Connection.createStatement()) {
            // Single quotes in the path are doubled so it stays one SQL string literal, e.g. a'b
            // becomes 'a''b'.
            dbStat.execute("BACKUP TO '" + toFile.getAbsolutePath().replace("'", "''") + "'");
        } catch (SQLException e) {
            throw new DBException("Error running backup", e);
        }
    }

    public void restoreDatabase(File backupFile) throws DBException {
        Restore.execute(backupFile.getAbsolutePath(), databasePath.getAbsolutePath(), databaseId);
    }

    public File dumpDatabaseToSQL() throws DBException {
        try {
            // Recover writes <databaseId>.h2.sql into the database folder; the DBException for a
            // missing file is caught below and wrapped again as a recover error.
            Recover.execute(databasePath.getAbsolutePath(), databaseId);
            File sqlFile = new File(databasePath, databaseId + ".h2.sql");
            if (!sqlFile.exists()) {
                throw new DBException("Error dumping database - target file '" + sqlFile.getAbsolutePath() + "' doesn't exists");
            }
            return sqlFile;
        } catch (Exception e) {
            throw new DBException("Error running recover", e);
        }
    }

    public void restoreFromSQL(File backupFile) throws DBException {
        try {
            final String url = makeURL();
            // Empty user and password, the platform default charset, and a final true that makes
            // RunScript continue past failing statements instead of stopping.
            RunScript.execute(url, "", "", backupFile.getAbsolutePath(), Charset.defaultCharset(), true);
        } catch (Exception e) {
            throw new DBException("Error restoring SQL dump", e);
        }
    }

    public void deleteDatabaseFiles() {
        File[] files = this.databasePath.listFiles();
        if (files != null) {
            for (File file : files) {
                // Only names ending in .db are removed, so the .h2.sql dump survives; listFiles
                // returns null for a missing or unreadable folder, and then nothing is deleted.
                if (file.getName().endsWith(".db")) {
                    log.debug("Delete DB file " + file.getName());
                    if (!file.delete()) {
                        log.debug("Delete failed");
                    }
                }
            }
        }
    }
}
