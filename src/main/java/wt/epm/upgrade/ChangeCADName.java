/*
 * A command-line utility that renames the CAD name of a single CAD document master. main checks
 * that there are four arguments and then calls Server.ChangeCADName through
 * LightweightServiceHelper.invoke. The server method finds the master by id, number and authoring
 * application. It then runs a chain of checks on the owner application, the authoring application,
 * family table status and whether a CAD name already exists, and any failed check rejects the
 * rename with a logged reason. If every check passes, it updates the master, the lowercased
 * name-space entry, primary content and blank link child names within one transaction, and the
 * outcome is written to ChangeCADName.log in the configured logs directory.
 */
package wt.epm.upgrade;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import wt.method.MethodContext;
import wt.method.RemoteAccess;
import wt.pom.PersistenceException;
import wt.pom.Transaction;
import wt.pom.WTConnection;
import wt.services.LightweightServiceHelper;
import wt.util.WTException;
import wt.util.WTProperties;

/**
 * This class changes the CADName of a CAD Document.  
 */
public class ChangeCADName {

	/**
	 * Expects documentNumber, authoringApplication, oid and newCADName in that order; any other
	 * argument count only prints the usage text.
	 */
	public static void main (String[] args) throws WTException
	{
        if (args.length == 4) {
        	
        	System.out.println("Attempting to change the CADName of Document Number " + 
        			args[0] + " with authoring application " + args[1] + " and database id "
                    + args[2] + " to " + args[3]);
			      	
        	// The method name string and the four String classes must match the server method's
        	// signature, and the Boolean it returns selects which message is printed.
        	if (((Boolean) LightweightServiceHelper.invoke( "ChangeCADName", "wt.epm.upgrade.ChangeCADName$Server",new Class[]{String.class,String.class,String.class,String.class},args)).booleanValue())
			{
                System.out.println("Update successfully made.  Please check details in the ChangeCADName log in the logs directory");
			} else {
                System.out.println("There are errors!  Please check the ChangeCADName log in the logs directory. ");
			}
        } else {
                printUsage();
        }

        // The exit status is 0 in every branch, so the outcome is reported only through the
        // printed message and the log file.
        System.exit(0);
	}



    /**
    * Determine if a column exists in the database
    *
   **/
   private static boolean columnExists( Connection conn, String table, String column ) throws SQLException
   {
      DatabaseMetaData dbmd = conn.getMetaData();
      // Catalog is null and schema is the connection's user name, so only columns in the connected
      // user's schema are found.
      ResultSet rs = dbmd.getColumns( null, dbmd.getUserName(), table, column );
      boolean found = false;
      // One matching metadata row is enough, and the result set is closed before returning.
      if( rs.next() )
         found = true;
      rs.close();
      return( found );
   }

   /**
    * Determine if a table exists in the database
    *
   **/
   private static boolean tableExists( Connection conn, String table) throws SQLException
   {
      DatabaseMetaData dbmd = conn.getMetaData();
      // Restricting the type to "TABLE" means a view with the same name does not count.
      ResultSet rs = dbmd.getTables( null, dbmd.getUserName(), table, new String[] {"TABLE"} );
      boolean found = false;
      if( rs.next() )
         found = true;
      rs.close();
      return( found );
   }



    private static void printUsage() {
        System.out.println("\n   USAGE: ChangeCADName [documentNumber authoringApplication oid newCADName]");
        System.out.println("\n    The values returned from the EPMDocCADNameConflictCheck utility can be used in this utility");
    }
	
    
    
    
    /**
     * Holds the server-side half, reached from main through the nested class name ending in
     * $Server.
     */
    public static class Server implements RemoteAccess {
        
        /**
         * Returns TRUE when the rename is written or when the database has no CADNAME column at
         * all. It returns FALSE on any rejection or on a connection, SQL, persistence or I/O
         * error, and each reason is written to the log.
         */
        public static Boolean ChangeCADName (String docNumber, String authoringApplication, String oid, String newCADName) 
        {
        	File logDir = null;
			
			try {
	    		logDir = new File(WTProperties.getLocalProperties().getProperty("wt.logs.dir"));
	            File outFile = new File(logDir, "ChangeCADName.log");
	            // FileWriter(File) truncates the log, so each run keeps only its own output.
	            FileWriter wtout = new FileWriter(outFile);
	            String origName = null,ownerApp = null;

	            // A non-numeric oid throws NumberFormatException here, and none of the catch
	            // blocks below handle it.
	            long longOID = Long.valueOf(oid).longValue();
			
				Connection conn = null;
                ResultSet rs;
                PreparedStatement pstmt;
				try {
					// JDBC statements run on the connection of the current method context.
					WTConnection wtConn = ((WTConnection) MethodContext.getContext().getConnection());
					conn = wtConn.getConnection();
				} catch (Exception wte) {
	                wtout.write("Exception in getting connection");
                    return Boolean.FALSE;
				}
	            // trx stays non-null from start until commit, and the finally block rolls back
	            // whenever it is still set, which covers every early return and every exception.
	            Transaction trx = null;
	            
			// run the updates as a transaction
		    	try {
			        trx = new Transaction();
	                trx.start();
	                
					// Table and column names are passed in upper case to the metadata lookup.
					boolean cadnameColumn = columnExists(conn,"EPMDOCUMENTMASTER","CADNAME");
					
                    //Check that the database has CADNames at all
					if (cadnameColumn == false) {
                      wtout.write("CADNames do not exist in this database!");
                      // Having no CADNAME column counts as success, because there is nothing to
                      // rename.
                      return Boolean.TRUE;
					} 
	
					boolean familyTable = false;
					// Whether this table exists decides how generics are detected, whether IDEAS
					// documents may be renamed, and whether primary content is remarked.
					if (tableExists(conn,"EPMSEPFAMILYTABLE"))
					{
						familyTable = true;
					}
					
		            
// Check that authoringApp docNumber db ID combination is valid
			        boolean valid = false;

					wtout.write("Upgrading from release " );

					// All three keys must match. If several rows came back, the loop would keep
					// the last row's name and owner, and any row at all makes the input valid.
					pstmt = conn.prepareStatement("SELECT cadname, ownerApplication FROM EPMDocumentMaster WHERE idA2A2 = ? AND documentNumber = ? AND authoringApplication = ? ");
					pstmt.setLong(1,longOID);
					pstmt.setString(2,docNumber);
					pstmt.setString(3,authoringApplication);

					rs = pstmt.executeQuery();

					while (rs.next())
					{
						origName  = rs.getString(1);
						ownerApp  = rs.getString(2);

						valid = true;

						wtout.write("origName = "+origName+" ownerApp = "+ownerApp+"\n");
					}

					if (!valid) {
						wtout.write("No matching Document Name/Authoring Application/oid found.  Please check your input values");
                      return Boolean.FALSE;
					}


					// Documents owned by this gateway are rejected whatever their authoring
					// application, with the message depending on whether a name already exists.
					if (ownerApp.equals("PROINTRALINKGATEWAY"))
					{
						if (origName != null)
							wtout.write("This tool does not support rename for CAD Documents published by Pro/IntraLink Gateway.  Please change it in Pro/IntraLink and republish.");
						else
							wtout.write("This CAD Document does not have a CADName already set, and this tool does not support setting CADNames \nfor CAD Documents published by Pro/Intralink Gateway.  During upgrade, the CADName will be set \nto be the same as the CAD Document Number.  Please change the number in Pro/IntraLink and republish.\n");
						return Boolean.FALSE;
					}

					// Documents owned by this other gateway skip every authoring-application check
					// and go straight to the null-name guard.
					if (!ownerApp.equals("OPTEGRAGATEWAY")) {
						// The two applications named here fall to the else branch, where they are
						// always rejected.
						if ((!authoringApplication.equals("CADDS5") ) &&
						   (!authoringApplication.equals("CATIA"))) 
						{
							// For PROE, at least one Legend_Primary_Files string value must exist
							// on some iteration of this master, and an existing CAD name is also
							// required.
							if (authoringApplication.equals("PROE") ) {
						// need to check if legend primary files is on this EPMDocument's version
								pstmt = conn.prepareStatement("SELECT COUNT(*) FROM StringDefinition a0, EPMDocument a1, StringValue a2 WHERE a1.ida3MasterReference = ?  AND a0.name = "
											+ "'Legend_Primary_Files' "
											+ " AND a2.ida3a6 = a0.ida2a2 AND a2.ida3a4 = a1.ida2a2");
								pstmt.setLong(1,longOID);

								rs = pstmt.executeQuery();

								rs.next();

								if (rs.getInt(1) == 0) {
									if (origName != null)
										wtout.write("This tool does not support rename for this authoring application.  Please use the rename command in the application.\n");
									else
										wtout.write("This CAD Document does not have a CADName already set, and this tool does not support setting CADNames \nfor CAD Documents for this authoring application.  During upgrade, the CADName will be set \nto be the same as the CAD Document Number.  Please change the number in the application.\n");
									return Boolean.FALSE;
								}

								if (origName == null) {
									wtout.write("This CAD Document does not have a CADName already set, and this tool does not support setting CADNames \nfor CAD Documents for this authoring application.  In order to change the filename in the application \nuse File->SaveAs functionality and then checkin the CAD Document.\n");
									return Boolean.FALSE;
								}
							}
							else {
								// IDEAS is rejected outright only without the family table, and
								// with the table it continues into the generic check below.
								if ((authoringApplication.equals("IDEAS") && !familyTable))
								{
									wtout.write("This tool does not support rename for CAD Documents authored by IDEAS.  \nThe CADName will automatically be changed during upgrade to a value stored internally \nto the document.");
									return Boolean.FALSE;
								}

								// For these applications an existing name is required and family
								// table generics are refused. Any other application code falls
								// through to the final guard.
								if ((authoringApplication.equals("ACAD")) ||
									(authoringApplication.equals("CATIAV5")) ||
									(authoringApplication.equals("SOLIDWORKS")) ||
									(authoringApplication.equals("UG")) ||
									(authoringApplication.equals("INVENTOR")) ||
									// if IDEAS with a SEP FamilyTable, then rename ok
									(authoringApplication.equals("IDEAS"))) {
									if (origName != null) {

										boolean generic = false;

								// need to check if this EPMDocument is a family table generic
										if (!familyTable) {
											// Without the family table, the document counts as a
											// generic if any of its iterations is the ida3b5 side
											// of an EPMContainedIn row.
											pstmt = conn.prepareStatement("SELECT COUNT(*) FROM EPMContainedIn a0, EPMDocument a1 WHERE a1.ida3MasterReference = ? AND a1.ida2a2 = a0.ida3b5");
											pstmt.setLong(1,longOID);
											rs = pstmt.executeQuery();

											rs.next();

											if (rs.getInt(1)>0)
												generic = true;

										}
										else { // new SEP Family Table status - see if value is a Generic (2)

											// With the family table, any latest iteration with
											// status 2 marks a generic. For example, statuses {1,
											// 2} give generic, and {1} alone allows the rename.
											pstmt = conn.prepareStatement("SELECT DISTINCT familyTableStatus FROM EPMDocument WHERE ida3MasterReference = ? and latestIterationInfo = 1");
											pstmt.setLong(1,longOID);

											rs = pstmt.executeQuery();

											while (rs.next()) {
												if (rs.getInt(1) == 2)
													generic = true;
											}
										}
										if (generic) {
											wtout.write("This tool does not support rename for family table generics with authoring application "+
													authoringApplication+".  You are allowed to are allowed to rename instances.\n");
											return Boolean.FALSE;
										}
									}
									else {
										wtout.write("This CAD Document does not have a CADName already set, and this tool does not support setting CADNames \nfor CAD Documents for this authoring application.  In order to change the filename in the application \nuse File->SaveAs functionality and then checkin the CAD Document.");
										return Boolean.FALSE;
									}
								}
							} 
						}
						else {
							if (origName != null)
								wtout.write("This tool does not support rename for this authoring application.  Please use the rename command in the application.\n");
							else
								wtout.write("This CAD Document does not have a CADName already set, and this tool does not support setting CADNames \nfor CAD Documents for this authoring application.  During upgrade, the CADName will be set \nto be the same as the CAD Document Number.  Please change the number in the application.\n");
							return Boolean.FALSE;
						}
					}
					// This is a final guard for every path that reaches it: a rename always needs
					// an existing CAD name.
					if (origName == null) {
						wtout.write("This CAD Document does not have a CADName already set, and this tool does not support setting CADNames \nfor CAD Documents for this authoring application.  During upgrade, the CADName will be set \nto be the same as the CAD Document Number.  Please change the number in the application.\n");
						return Boolean.FALSE;
					}

// update EPMDocumentMaster

					pstmt = conn.prepareStatement("UPDATE EPMDocumentMaster SET cadname = ? WHERE ida2a2 = ?");
					// The master is matched by id alone, since number and application were already
					// verified above.
					pstmt.setString(1,newCADName);
					pstmt.setLong(2,longOID);

					int updateCount = pstmt.executeUpdate();
					wtout.write(updateCount+" rows were updated on EPMDocumentMaster\n");

					pstmt.close();

// update EPMCADNameSpace

					pstmt = conn.prepareStatement("UPDATE EPMCADNameSpace SET CADName = LOWER(?) WHERE ida3a3 = ? AND CADName = LOWER(?)");
					// The name-space row is found by master id and the old name lowercased, and
					// the new name is stored lowercased. For example, "Bracket.prt" matches
					// "bracket.prt", and "Arm.PRT" becomes "arm.prt". Zero rows updated does not
					// stop the run.
					pstmt.setString(1,newCADName);
					pstmt.setLong(2,longOID);
					pstmt.setString(3,origName);

					updateCount = pstmt.executeUpdate();
					wtout.write(updateCount+" rows were updated in EPMCADNameSpace\n");

					pstmt.close();

					// Skipped for the gateway-owned case and when the family table exists.
					if ((!ownerApp.equals("OPTEGRAGATEWAY")) && (!familyTable)) {
						// mark the content with the original file name as primary
						pstmt = conn.prepareStatement("UPDATE ApplicationData SET role = 'PRIMARY' WHERE ida2a2 IN (SELECT A0.ida2a2 "
						+" FROM ApplicationData A0, HolderToContent A1, EPMDocument A2, EPMDocumentMaster A3 "
						+" WHERE ((a0.filename = ?) OR (a0.filename = ?)) "
						+" AND a1.ida3a5 = a2.ida2a2 "
						+" AND a2.ida3MasterReference = a3.ida2a2 "
						+" AND a1.ida3b5 = a0.ida2a2"
						+" AND a3.ida2a2 = ?)");

						// Content of any iteration whose filename equals the old name or the old
						// name plus ".jar" is marked primary. For example, both "part.prt" and
						// "part.prt.jar" would match.
						pstmt.setString(1,origName);
						pstmt.setString(2,origName+".jar");
						pstmt.setLong(3,longOID);

						updateCount = pstmt.executeUpdate();
						wtout.write(updateCount+" contents set to PRIMARY for original cadname\n");

						pstmt.close();

					}

					// This list matches the applications allowed through the generic check, and
					// IDEAS is included whether or not the family table exists.
					if (authoringApplication.equals("ACAD") || authoringApplication.equals("CATIAV5") ||
						authoringApplication.equals("SOLIDWORKS") || authoringApplication.equals("UG")  ||
						authoringApplication.equals("INVENTOR") || authoringApplication.equals("IDEAS") ){

							pstmt = conn.prepareStatement("SELECT count(*) FROM ApplicationData A0, HolderToContent A1, EPMDocument A2, EPMDocumentMaster A3"
							+" WHERE a0.role = 'PRIMARY' AND a1.ida3a5 = a2.ida2a2 AND a2.ida3MasterReference = a3.ida2a2 AND a1.ida3b5 = a0.ida2a2 AND a3.ida2a2 = ? AND a2.latestIterationInfo = 1");
							pstmt.setLong(1, longOID);

							rs = pstmt.executeQuery();
							// Only content on the latest iteration with role PRIMARY is counted,
							// and it stays 0 if no row is returned.
							int primaryCount = 0;

							if (rs.next()) 	{
								primaryCount = rs.getInt(1);
							}

							if (primaryCount == 0) {
								// no primary content: fill in missing asStoredChildNames with the original CADName
								pstmt = conn.prepareStatement("UPDATE EPMMemberLink SET asStoredChildName = ? WHERE idA3B5 = ? and asStoredChildName IS NULL");
								pstmt.setString(1,origName);
								pstmt.setLong(2,longOID);

                                                                int count = pstmt.executeUpdate();
								wtout.write(count+" member links updated with asStoredChildName\n");
								
								pstmt = conn.prepareStatement("UPDATE EPMReferenceLink SET asStoredChildName = ? WHERE idA3B5 = ? and asStoredChildName IS NULL");
								pstmt.setString(1,origName);
								pstmt.setLong(2,longOID);

								count = pstmt.executeUpdate();
								wtout.write(count+" reference links updated with asStoredChildName\n");
							}
						}

	                // Nulling trx after commit stops the finally block from rolling back work that
	                // is already committed.
	                trx.commit();
	                trx = null;
	                return Boolean.TRUE;

		    	}
	            catch (SQLException e)
	            {

					e.printStackTrace();

					// Walks the chained SQLExceptions so that each state, code and message is
					// logged.
					while(e != null){
						wtout.write("SQLState: " + e.getSQLState() + "\n");
						wtout.write("Code:     " + e.getErrorCode() + "\n");
						wtout.write("Message:  " + e.getMessage() + "\n");
						e = e.getNextException();
					}
                    return Boolean.FALSE;
				}
		    	catch(PersistenceException pe)
				{
					// Persistence errors are printed to standard error only and are not written to
					// the log.
					pe.printStackTrace();
                    return Boolean.FALSE;
				}
			    finally {
			    	if (trx != null)
	                    trx.rollback();
					// The log is closed on every return path from the inner try, after any
					// rollback.
					wtout.close();
			    }
			    
			}
	    	catch(IOException io)
			{
	    		// Covers failures to create or write the log file, and the result is FALSE.
	    		io.printStackTrace();
                return Boolean.FALSE;
	    	}
        }
    }
	
}
