/*
 * Scans every EPM document master, works out an effective CAD name for each, and logs masters that
 * end up with the same lower-cased name and the same project id to EPMDocCADNameConflict.log in
 * the logs directory. main runs the Server method through LightweightServiceHelper and turns its
 * Boolean into a console message. The Server method probes the schema with columnExists and
 * tableExists to decide how project ids are found, prepares its queries once, and reruns them for
 * each master row. A HashMap keyed by CadNameProjKey holds the last master seen for each name and
 * project pair.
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
import java.util.HashMap;

import wt.method.MethodContext;
import wt.method.RemoteAccess;
import wt.pom.WTConnection;
import wt.services.LightweightServiceHelper;
import wt.util.WTException;
import wt.util.WTProperties;

/**************************************************************
 *
 * EPMDocCADNameConflictCheck
 *
 * This utility checks for CAD names that are used by more than one
 * EPM document master in the same project (or anywhere in the
 * organization) and writes the conflicts to EPMDocCADNameConflict.log
 * in the logs directory.
 *
 ***************************************************************/
public class EPMDocCADNameConflictCheck {

    /**
     * Any argument prints usage instead of running the check, and both paths end in
     * System.exit(0), so the exit code does not reflect the outcome.
     */
    public static void main(String args[]) throws WTException{
	if (args.length > 0) {
	    printUsage();
	} else {
	    Boolean result = (Boolean)LightweightServiceHelper.invoke("EPMDocCADNameConflictCheck", 
								      "wt.epm.upgrade.EPMDocCADNameConflictCheck$Server", 
								      new Class[0], args);
	    // FALSE covers both conflicts and errors, because the Server method returns FALSE in
	    // either case.
	    if (!result.booleanValue()) {
		System.out.println("There are conflicts or errors!  " + 
				   "Please check the EPMDocCADNameConflict log in the logs directory. ");
	    } else {
		System.out.println("No conflicts found.  Please check details in the " + 
				   "EPMDocCADNameConflict log in the logs directory");
	    }
	}
	System.exit(0);
    }
    
    


    /**
     * The check runs here so that MethodContext.getContext() can supply the database connection it
     * uses.
     */
    public static class Server implements RemoteAccess {

	/** Check for conflicts
	 * @return true if there are no conflicts, false otherwise
	 */
	public static Boolean EPMDocCADNameConflictCheck() throws SQLException {
	    try {
		// create FileWriter
		File logDir = new File (WTProperties.getLocalProperties().getProperty("wt.logs.dir"));
		File outFile = new File(logDir, "EPMDocCADNameConflict.log");
		// Opening the writer replaces any earlier log; it is closed in the finally block, or
		// directly when the connection cannot be obtained.
		FileWriter outFileWriter = new FileWriter(outFile);
		boolean conflictFound = false;
		
		// variables for DB data
		String authApp;
		String docNumber;
		String cadName; 
		String projName = null;
		// When neither project lookup applies, projName stays null and projId stays 0 for every
		// row, so all masters are compared in one scope.
		long projId = 0;
		long masterId;
		int numMasters = 0;
		
		Connection connection = null;
		PreparedStatement masterSQL = null;
		PreparedStatement legendSQL = null;
		PreparedStatement tdmSQL = null;
		PreparedStatement containerSQL = null;
		PreparedStatement categorySQL = null;
		PreparedStatement familySQL = null;
		PreparedStatement countSQL = null;
		
		HashMap cadNameMap = null;
		
		try {
		    // get database connection
		    connection = ((WTConnection)MethodContext.getContext().getConnection()).getConnection();
		} catch (Exception e) {
		    outFileWriter.write ("Exception in getting connection");
		    outFileWriter.close();
		    return Boolean.FALSE;
		}
		
		try {
		
		    System.out.println ("Checking CADName conflicts");        
		    
		    // Returning here still runs the finally block, which closes the writer.
		    if (!columnExists(connection,"EPMDOCUMENTMASTER","CADNAME")) {
			// if the column is not there, assume CADName is gone
			outFileWriter.write ("CADNames do not exist in this database.  Conflict checking not needed.\n");
			return Boolean.TRUE;
		    }
		    
		    // container reference on the master, otherwise the project is found through ProjectDomainLink
		    boolean useProject = false;
		    // With a container column, project data is read from columns 5 and 6 of each master
		    // row; without it, useProject switches to a ProjectDomainLink query per master.
		    boolean foundProject = columnExists(connection,"EPMDOCUMENTMASTER","IDA3CONTAINERREFERENCE");
		    if (!foundProject) {
			if (tableExists(connection, "PROJECTDOMAINLINK")){
			    useProject = true;
			}
		    }
		    
		    boolean isCADNameFamily = false;
		    boolean isOrgUnique = false;
		    // A family table turns on the family-table parent lookup and turns off the IDEAS tdm
		    // override; the org option applies only when the property equals "org" exactly.
		    if (tableExists(connection, "EPMSEPFAMILYTABLE")){
			isCADNameFamily = true;
			String uniqueness = 
			    WTProperties.getLocalProperties().getProperty("wt.epm.CADNameUniquenessOption");
			if (uniqueness != null && uniqueness.equals("org")){
			    isOrgUnique = true;
			}
		    }
		    
		    // only the latest iteration of the latest version is considered
		    legendSQL = connection.prepareStatement("SELECT a2.value2, a2.ida2a2 FROM StringDefinition a0, EPMDocument a1, " +
							    "StringValue a2 WHERE (a0.name = 'Legend_Primary_Files' " +
							    "OR a0.name = 'Legend:Primary Files') " +
							    "AND a2.ida3a6 = a0.ida2a2 " +
							    "AND a2.ida3a4 = a1.ida2a2 " +
							    "AND a1.ida3MasterReference = ? " +
							    "AND a1.latestIterationInfo = 1 " +
							    "ORDER BY a1.versionida2versioninfo DESC ");
		    // Like legendSQL, this keeps only latest iterations and sorts versions in descending
		    // order, so the first row read comes from the highest version that has the value.
		    tdmSQL = connection.prepareStatement("SELECT a2.value2, a2.ida2a2 FROM StringDefinition a0, EPMDocument a1, " +
							 "StringValue a2 WHERE (a0.name = 'tdm_identifier') " +
							 "AND a2.ida3a6 = a0.ida2a2 " +
							 "AND a2.ida3a4 = a1.ida2a2 " +
							 "AND a1.ida3MasterReference = ? " +
							 "AND a1.latestIterationInfo = 1 " +
							 "ORDER BY a1.versionida2versioninfo DESC ");
		    
		    // Finds the project class name and id through the domain of the master's latest
		    // iteration; only the first row is used.
		    containerSQL = 
			connection.prepareStatement("SELECT pdl.classnameKeyRoleAObjectRef, pdl.ida3a5 "+
						    "FROM ProjectDomainLink pdl, EPMDocument d "+
						    "WHERE d.ida3MasterReference = ? AND d.latestIterationInfo = 1 "+
						    "AND d.ida3DomainRef = pdl.ida3b5 "+
						    "ORDER BY d.versionida2versioninfo DESC ");
		    
		    // Finds the CADName of a generic (familyTableStatus 2) that shares an
		    // EPMSepFamilyTable with an instance (status 1 or 3) of this master.
		    familySQL = connection.prepareStatement("SELECT gm.CADName FROM EPMDocument i, EPMDocument g, EPMDocumentMaster gm, EPMContainedIn cii, EPMContainedIn cig, EPMSepFamilyTable ft WHERE (i.familyTableStatus = 1 OR i.familyTableStatus = 3) AND i.idA3MasterReference = ? AND i.idA2A2 = cii.idA3A5 AND gm.idA2A2 = g.idA3MasterReference AND g.idA2A2 = cig.idA3A5 AND g.familyTableStatus = 2 AND cig.idA3B5 = ft.idA2A2 AND cii.idA3B5 = ft.idA2A2");
		    // Finds the CADName of any document that an iteration of this master is contained in
		    // through EPMContainedIn.
		    categorySQL = connection.prepareStatement("SELECT gm.CADName FROM EPMDocument i, EPMContainedIn ci, EPMDocument g, EPMDocumentMaster gm WHERE i.idA3MasterReference = ? AND i.idA2A2 = ci.idA3A5 and ci.idA3B5 = g.idA2A2 and g.idA3MasterReference = gm.idA2A2");
		    
		    // to get number of masters
		    countSQL = connection.prepareStatement("SELECT COUNT(*) FROM EPMDocumentMaster");
		    // The count only sizes the HashMap and feeds the progress output.
		    ResultSet result = countSQL.executeQuery();
		    result.next();
		    numMasters = result.getInt(1);
		    System.out.println(numMasters + " masters to check");
		    result.close();
		    cadNameMap = new HashMap(numMasters);
		    
		    // Columns 5 and 6 are added only when foundProject is set, which matches the reads
		    // further down.
		    String masterStatementStr = "SELECT cadname, authoringapplication, documentnumber, ida2a2 ";
		    if (foundProject){
			// get container reference info
			masterStatementStr += ", classnamekeycontainerreferen, ida3containerreference ";
		    }
		    
		    masterStatementStr += "FROM EPMDocumentMaster";
		    masterSQL = connection.prepareStatement(masterStatementStr);
		    ResultSet resultSet = masterSQL.executeQuery();
		    
		    while(resultSet.next()) {
			// get data from master
			cadName  = resultSet.getString(1);
			authApp  = resultSet.getString(2);
			docNumber= resultSet.getString(3);
			masterId = resultSet.getLong(4);
			System.out.println("master id = " + masterId);
			
			if (foundProject) {
			    projName = resultSet.getString(5);
			    projId = resultSet.getLong(6);
			} else if (useProject) {
			    containerSQL.setLong(1, masterId);
			    result = containerSQL.executeQuery();
			    if (result.next()) {
				projName = result.getString(1);
				projId = result.getLong(2);
			    } else {
				projName = null;
				projId = 0;
			    }
			    result.close();
			}
			
			// With isOrgUnique false, masters in non-project containers 100 and 200 both get
			// projId 0 and are compared with each other, while a master in a Project2 container
			// 300 keeps 300.
			boolean isProject = false;
			if ("wt.projmgmt.admin.Project2".equals(projName)){
			    // it's a project
			    isProject = true;
			} else {
			    // not a project - clear results
			    if (!isOrgUnique){
				projName = null;
				projId = 0;
			    }
			}
			
			boolean foundCADName = false;
			// For IDEAS masters without a family table, a parsed tdm_identifier replaces the
			// stored CADName.
			if (authApp.equals("IDEAS") && !isCADNameFamily) {
			    tdmSQL.setLong(1, masterId);
			    result = tdmSQL.executeQuery();
			    // just pick the latest one for which there is one	
			    foundCADName = result.next();
			    if (foundCADName) {
				cadName = parseTDM (result.getString(1));
			    }
			    result.close();
			}
			
			// The legend value, and then the document number, are used only when the name is still
			// null.
			if (cadName == null) {
			    if (!foundCADName) {
				// go after legend
				legendSQL.setLong(1, masterId);
				result = legendSQL.executeQuery();
				// just pick the first one we can find
				foundCADName = result.next();
				if (foundCADName) {
				    cadName = result.getString(1);
				    // Project masters have a package-style extension removed, so "lib.zip.jar"
				    // becomes "lib.zip".
				    if (isProject) {
					cadName = stripName (cadName);
				    }
				}
				result.close();
			    }
			    
			    if (!foundCADName) {
				// use doc name if all else fails
				cadName = docNumber;
			    }			    
			}
			
			PreparedStatement sql = null;
			String parent = null;
			// Only the first parent row counts. If its last extension differs, it is appended:
			// "bolt" with parent "asm.prt" becomes "bolt.prt", and "a.prt" with parent "b.asm"
			// becomes "a.prt.asm".
			if (authApp.equals("CATIAV5") || authApp.equals("SOLIDWORKS") || authApp.equals("ACAD") || authApp.equals("UG")) {
			    System.out.println ("Master id for query is "+masterId);
			    if (isCADNameFamily) {
				sql = familySQL;
			    } else {
				sql = categorySQL;
			    }				
			    
			    sql.setLong(1, masterId);
			    result = sql.executeQuery();
			    if (result.next()){
				parent = result.getString(1);
				// take over the parent's extension if it differs
				if (parent != null && !(lastExtension(cadName).equals(lastExtension(parent)))){
				    cadName = cadName + lastExtension(parent);
				}
			    }
			    result.close();
			}
			
			
			// Lower-casing makes names that differ only in case collide. put replaces the stored
			// value, so when three masters share a key the third is reported against the second,
			// not the first.
			CadNameValue oldMaster = (CadNameValue)cadNameMap.put
			    (new CadNameProjKey(cadName.toLowerCase(),projId), 
			     new CadNameValue(docNumber, authApp, masterId));
			
			
			if (oldMaster != null) {
			    conflictFound = true;
			    
			    String oldDocNumber = oldMaster.docNumber;
			    String oldAuthApp = oldMaster.authApp;
			    long oldMasterId = oldMaster.masterId;
			    
			    outFileWriter.write("Conflict for CADName " + cadName + ":\n");
			    
			    outFileWriter.write("  Document Number " + docNumber +
						" with authoring application " + authApp + 
						"    Database id " + masterId + "\n");
			    
			    outFileWriter.write("  Document Number " + oldDocNumber + 
						" with authoring application " + oldAuthApp + 
						"    Database id " + oldMasterId + "\n");
			}
		    }
		
		    if (conflictFound == true) {
			return Boolean.FALSE;
		    } else {
			outFileWriter.write("No conflicts found\n");
			return Boolean.TRUE;
		    }
		} catch (SQLException e) {
		    e.printStackTrace();
		    while (e != null) {
			outFileWriter.write("SQLState: " + e.getSQLState() + "\n");
			outFileWriter.write("Code:     " + e.getErrorCode() + "\n");
			outFileWriter.write("Message:  " + e.getMessage() + "\n");
			e = e.getNextException();
		    }
		    return Boolean.FALSE;
		} finally {
		    outFileWriter.close();
		    if (legendSQL != null) {
			legendSQL.close();
		    }
		    if (tdmSQL != null) {
			tdmSQL.close();
		    }
		    if (containerSQL != null) {
			containerSQL.close();
		    }
		    if (countSQL != null) {
			countSQL.close();
		    }
		    if (masterSQL != null) {
			masterSQL.close();
		    }
		    if (categorySQL != null) {
			categorySQL.close();
		    }
		    if (familySQL != null) {
			familySQL.close();
		    }
		}
	    } catch (IOException e) {
		e.printStackTrace();
		return Boolean.FALSE;
	    }
	}
	
	
	
	/**
	 * Takes the field before the last '$': "x$bolt.prt$7" gives "bolt.prt". For "x$bolt$.prt$7"
	 * the field is ".prt", so the field before it is prepended, giving "bolt.prt". The input needs
	 * at least one '$' for the substring bounds to hold.
	 */
	private static String parseTDM (String tdm) {
	    /* The fields of a TDM identifier are separated by $;
	     * the name is taken from the last field.
	     */
	    int endName = tdm.lastIndexOf('$');
	    int startName = tdm.lastIndexOf('$', endName - 1) + 1;
	    String name = tdm.substring(startName, endName);
	    if (name.startsWith(".")) {
		// name begins with the extension: prepend the preceding field
		name = tdm.substring(tdm.lastIndexOf("$", startName - 2) + 1, startName - 1).concat(name);
	    }
	    return name;
	}

	/** Remove the extension from the name, only if it is a package (a .jar with a further extension). */
	protected static String stripName(String docName) {
	    // "lib.jar" is kept as it is, because "lib" has no further extension.
	    if (isPackage(docName)) {
		docName = docName.substring(0, docName.lastIndexOf("."));
	    }
	    return docName;
	}
	
	/**
	 * "a.b.jar" gives "a.b" and the extension ".b", so it counts as a package; "a.jar" gives "a",
	 * which has no extension, so it does not.
	 */
	private static boolean isPackage(String docName) {
	    if (!isJar(docName))
		return false;
	    
	    String name = docName.substring(0, docName.lastIndexOf("."));
	    String extent = lastExtension(name);
	    
	    if (extent.equals(""))
		return false;
	    return true;
	}

	/**
	 * Returns the text from the last dot, including the dot, or "" when there is no dot or the dot
	 * is the first character: "a.b.c" gives ".c", ".prt" gives "".
	 */
	private static String lastExtension(String docname) {
	    String extent = "";
	    
	    int i = docname.lastIndexOf(".");
	    if ((i > 0)) {
		extent = docname.substring(i);
	    }
	    return extent;
	}
	
	/** get the extent of the docname
	 * @param docname name of the document
	 * @return true if the docname has last extent .jar
	 */
	private static boolean isJar(String docname) {
	    String extent = "";
	    int i = docname.lastIndexOf(".");
	    if ((i > 0)) {
		extent = docname.substring(i);
	    }
	    // The comparison ignores case, so "X.JAR" also counts as a jar.
	    if (extent.equalsIgnoreCase(".jar")) {
		return true;
	    }
	    return false;
	}


	
	/**
	 * equals and hashCode both depend on the name and the project id, so equal keys hash alike;
	 * the caller lower-cases the name before building the key.
	 */
	protected static class CadNameProjKey {
	    String cadName;
	    long projId;
	    
	    CadNameProjKey (String cad, long p) {
		cadName = cad;
		projId = p;
	    }

	    public boolean equals (Object obj) {
		if (obj instanceof CadNameProjKey) {
		    if (cadName.equals (((CadNameProjKey)obj).cadName) &&
			(projId == ((CadNameProjKey)obj).projId)) {
			return true;
		    } else {
			return false;
		    }
		} else {
		    return false;
		}
	    }
	    
	    public int hashCode() {
		return (cadName + ":" + projId).hashCode();
	    }	    
	}
	
	/**
	 * Holds the most recent master for a key; it is read only to print the earlier side of a
	 * conflict.
	 */
	protected static class CadNameValue {
	    String docNumber;
	    String authApp;
	    long masterId;
	    
	    protected CadNameValue (String docNumber, String authApp, long masterId) {
		this.docNumber = docNumber;
		this.authApp = authApp;
		this.masterId = masterId;
	    }
	}
    }

    /**
     *Check if the passed-in column exists in the passed-in table
     */
    private static boolean columnExists (Connection con, 
					 String table, 
					 String column) throws SQLException {	
	DatabaseMetaData dbmd = con.getMetaData();
	// Searches only the schema named after the connected user, so a column in a table under
	// another schema counts as absent.
	ResultSet rs = dbmd.getColumns(null, dbmd.getUserName(), table, column);
	boolean result=false;
	if(rs.next()) {
	    result=true;
	}
	rs.close();
	return result;
    }
    
    /**
     *Check if the passed-in table exists
     */
    private static boolean tableExists (Connection con, 
					String table) throws SQLException {	
	DatabaseMetaData dbmd = con.getMetaData();
	// Only objects of type TABLE match, so a view with this name counts as absent.
	ResultSet rs = dbmd.getTables(null, dbmd.getUserName(), table, new String[] { "TABLE" });
	boolean result=false;
	if(rs.next()) {
	    result=true;
	}
	rs.close();
	return result;
    }



    private static void printUsage() {
	System.out.println("\n   USAGE: EPMDocCADNameConflictCheck ");
	System.out.println("\n      This command takes no arguments");
    }
}
