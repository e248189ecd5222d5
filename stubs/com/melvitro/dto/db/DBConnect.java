/* Stand-in for the maker's JDBC connection wrapper (com.melvitro.dto); written from the callers, over the
 * PostgreSQL (or any other) JDBC driver. */
package com.melvitro.dto.db;

import com.lanbelor.translog.log.msg.STL;
import com.melvitro.dto.susi.DtoDSService;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/** One connection to the datasource, open until commitAndClose(). */
public class DBConnect {

  private final Connection con;
  private final STL stl;

  public DBConnect(DtoDSService ds, STL stl) throws SQLException {
    this.stl = stl;
    this.con = DriverManager.getConnection(ds.url(), ds.user(), ds.password());
    stl.debug("connected to " + ds.url());
  }

  public void setAutoCommit(boolean autoCommit) throws SQLException {
    con.setAutoCommit(autoCommit);
  }

  /** @param returnGeneratedKeys true: the statement returns the keys that an insert generates */
  public PreparedStatement createPrepareStatment(String sql, boolean returnGeneratedKeys) throws SQLException {
    return returnGeneratedKeys ? con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS) : con.prepareStatement(sql);
  }

  public void commitAndClose() throws SQLException {
    try {
      if (!con.getAutoCommit())
        con.commit();
    } finally {
      con.close();
      stl.debug("connection closed");
    }
  }
}
