/*
 * Tests the ChangeCADName server method by running it in this process through
 * LightweightServiceHelper against tables that DatabaseTestCase rebuilds for each test. Each test
 * inserts rows with exec, calls change, then checks the returned Boolean, the table contents read
 * back with query, and the text of ChangeCADName.log. The cases are one successful rename, a set
 * of refusals that must leave every name untouched, and a database failure that must be rolled
 * back.
 */
package wt.epm.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import wt.services.LightweightServiceHelper;

/**
 * Runs the rename as its main does, on rows made by each test.
 */
public class ChangeCADNameTest extends DatabaseTestCase {

    /**
     * Passes the four strings positionally to the static ChangeCADName of the nested Server class;
     * it yields TRUE for a rename that went through and FALSE for a refusal or failure.
     */
    private Boolean change(String docNumber, String authApp, String oid, String newCADName) throws Exception {
        return (Boolean)LightweightServiceHelper.invoke("ChangeCADName", "wt.epm.upgrade.ChangeCADName$Server",
                                                        new Class[] {String.class, String.class, String.class, String.class},
                                                        new Object[] {docNumber, authApp, oid, newCADName});
    }

    /**
     * Seven values in column order: id, number, CAD name, authoring app, owner app, then two
     * NULLs; a null cadName becomes SQL NULL, e.g. master(6, "D6", null, ...) gives "(6, 'D6',
     * NULL, ...", not the text 'null'.
     */
    private static String master(long id, String number, String cadName, String authApp, String ownerApp) {
        return "INSERT INTO EPMDocumentMaster VALUES (" + id + ", '" + number + "', "
            + (cadName == null ? "NULL" : "'" + cadName + "'") + ", '" + authApp + "', '" + ownerApp + "', NULL, NULL)";
    }

    @Test
    public void renamesSolidWorksMaster() throws Exception {
        exec(master(1, "BRACKET", "Bracket.sldprt", "SOLIDWORKS", "SOLIDWORKS"),
             "INSERT INTO EPMDocument VALUES (10, 1, 'A', 1, 0, NULL)",
             "INSERT INTO EPMCADNameSpace VALUES ('bracket.sldprt', 1)",
             "INSERT INTO EPMMemberLink VALUES (1, NULL)");

        assertEquals(Boolean.TRUE, change("BRACKET", "SOLIDWORKS", "1", "Holder.SLDPRT"));
        assertEquals("Holder.SLDPRT", query("SELECT CADName FROM EPMDocumentMaster"));
        // The namespace row holds the new name lowercased, "Holder.SLDPRT" becoming
        // "holder.sldprt", while the master keeps the case as given.
        assertEquals("holder.sldprt", query("SELECT CADName FROM EPMCADNameSpace"));
        // without primary content the member link keeps the original name
        assertEquals("Bracket.sldprt", query("SELECT asStoredChildName FROM EPMMemberLink"));
        assertTrue(log("ChangeCADName.log").contains("1 rows were updated in EPMCADNameSpace"));
    }

    @Test
    public void refusalsChangeNothing() throws Exception {
        exec(master(1, "D1", "bracket.sldprt", "SOLIDWORKS", "SOLIDWORKS"),
             master(2, "D2", "gateway.prt", "PROE", "PROINTRALINKGATEWAY"),
             master(3, "D3", "catia.model", "CATIA", "CATIA"),
             master(4, "D4", "nolegend.prt", "PROE", "PROE"),
             master(5, "D5", "generic.sldprt", "SOLIDWORKS", "SOLIDWORKS"),
             "INSERT INTO EPMDocument VALUES (50, 5, 'A', 1, 2, NULL)",
             master(6, "D6", null, "SOLIDWORKS", "SOLIDWORKS"));
        // Each row holds number, authoring app, oid and the text the log must contain: D1's oid 99
        // matches no id, D2's owner app differs from its authoring app, D5's document carries 2
        // like a generic, and D6 has no CAD name.
        String[][] refusals = {
            {"D1", "SOLIDWORKS", "99", "No matching Document Name/Authoring Application/oid found"},
            {"D2", "PROE", "2", "published by Pro/IntraLink Gateway"},
            {"D3", "CATIA", "3", "does not support rename for this authoring application"},
            {"D4", "PROE", "4", "does not support rename for this authoring application"},
            {"D5", "SOLIDWORKS", "5", "does not support rename for family table generics"},
            {"D6", "SOLIDWORKS", "6", "does not have a CADName already set"}};

        for (int i = 0; i < refusals.length; i++) {
            String[] refusal = refusals[i];
            assertEquals(refusal[0], Boolean.FALSE, change(refusal[0], refusal[1], refusal[2], "renamed.prt"));
            assertTrue(refusal[0], log("ChangeCADName.log").contains(refusal[3]));
        }
        // query appends a null column as "null", so D6's missing name reads as that word at the
        // end of the list.
        assertEquals("bracket.sldprt,gateway.prt,catia.model,nolegend.prt,generic.sldprt,null",
                     query("SELECT CADName FROM EPMDocumentMaster ORDER BY idA2A2"));
    }

    @Test
    public void failedUpdateIsRolledBack() throws Exception {
        // Dropping EPMCADNameSpace makes the rename fail partway through its writes.
        exec(master(1, "BRACKET", "bracket.sldprt", "SOLIDWORKS", "SOLIDWORKS"),
             "DROP TABLE EPMCADNameSpace");

        assertEquals(Boolean.FALSE, change("BRACKET", "SOLIDWORKS", "1", "Holder.SLDPRT"));
        // The master still holding its old name shows that the writes made before the failure were
        // rolled back.
        assertEquals("bracket.sldprt", query("SELECT CADName FROM EPMDocumentMaster"));
        assertTrue(log("ChangeCADName.log").contains("SQLState"));
    }
}
