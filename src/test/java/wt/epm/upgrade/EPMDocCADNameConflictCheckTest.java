/*
 * Tests EPMDocCADNameConflictCheck, which takes no arguments, returns FALSE when two masters' CAD
 * names clash and TRUE otherwise, and writes each clash or "No conflicts found" to
 * EPMDocCADNameConflict.log. Each test builds masters, and where needed documents, family tables,
 * string values and project links, then runs the check in this process and reads the log. The
 * cases cover names differing only in case, names derived when CADName is null, family instances
 * borrowing their generic's extension, project containers keeping equal names apart, and the
 * project lookup being made afresh for each master.
 */
package wt.epm.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import wt.services.LightweightServiceHelper;

/**
 * Runs the conflict check as its main does, on rows made by each test.
 */
public class EPMDocCADNameConflictCheckTest extends DatabaseTestCase {

    /**
     * The empty Class array selects the method's no-argument form, and the empty argument array
     * matches it.
     */
    private Boolean check() throws Exception {
        return (Boolean)LightweightServiceHelper.invoke("EPMDocCADNameConflictCheck",
                                                        "wt.epm.upgrade.EPMDocCADNameConflictCheck$Server",
                                                        new Class[0], new String[0]);
    }

    /**
     * Unlike the master of ChangeCADNameTest, authApp fills both the authoring and owner columns,
     * and the last two columns take the container class, null becoming SQL NULL, and the container
     * id.
     */
    private static String master(long id, String number, String cadName, String authApp,
                                 String containerClass, long containerId) {
        return "INSERT INTO EPMDocumentMaster VALUES (" + id + ", '" + number + "', "
            + (cadName == null ? "NULL" : "'" + cadName + "'") + ", '" + authApp + "', '" + authApp + "', "
            + (containerClass == null ? "NULL" : "'" + containerClass + "'") + ", " + containerId + ")";
    }

    @Test
    public void namesDifferingOnlyInCaseConflict() throws Exception {
        exec(master(1, "D1", "bolt.prt", "PROE", null, 0),
             master(2, "D2", "BOLT.prt", "PROE", null, 0),
             master(3, "D3", "nut.prt", "PROE", null, 0));

        assertEquals(Boolean.FALSE, check());
        String log = log("EPMDocCADNameConflict.log");
        assertTrue(log.contains("Conflict for CADName BOLT.prt"));
        // The trailing space keeps "D1" from matching a longer number that begins with it.
        assertTrue(log.contains("Document Number D1 "));
        assertTrue(log.contains("Document Number D2 "));
        assertFalse(log.contains("D3"));
    }

    @Test
    public void distinctNamesFindNoConflict() throws Exception {
        exec(master(1, "D1", "bolt.prt", "PROE", null, 0),
             master(2, "D2", "nut.prt", "PROE", null, 0));

        assertEquals(Boolean.TRUE, check());
        assertTrue(log("EPMDocCADNameConflict.log").contains("No conflicts found"));
    }

    @Test
    public void missingCADNameTakesLegendElseNumber() throws Exception {
        // D2 has no CAD name, so it takes PART.prt from its document 20's Legend_Primary_Files
        // string value and clashes with part.prt; D4 has neither a name nor a document, so it
        // takes its number N-4 and clashes with D3's n-4.
        exec(master(1, "D1", "part.prt", "PROE", null, 0),
             master(2, "D2", null, "PROE", null, 0),
             "INSERT INTO EPMDocument VALUES (20, 2, 'A', 1, 0, NULL)",
             "INSERT INTO StringDefinition VALUES (1, 'Legend_Primary_Files')",
             "INSERT INTO StringValue VALUES (1, 20, 1, 'PART.prt')",
             master(3, "D3", "n-4", "PROE", null, 0),
             master(4, "N-4", null, "PROE", null, 0));

        assertEquals(Boolean.FALSE, check());
        String log = log("EPMDocCADNameConflict.log");
        assertTrue(log.contains("Conflict for CADName PART.prt"));
        assertTrue(log.contains("Conflict for CADName N-4"));
    }

    @Test
    public void familyInstanceTakesGenericsExtension() throws Exception {
        // Documents 100 and 110 sit in family table 1000, so INSTANCE's bracket_long gains
        // GENERIC's .sldprt to become bracket_long.sldprt and clash with OTHER's
        // BRACKET_LONG.sldprt; family 1001's generic has no name, so washer gains nothing.
        exec(master(10, "GENERIC", "bracket.sldprt", "SOLIDWORKS", null, 0),
             master(12, "OTHER", "BRACKET_LONG.sldprt", "SOLIDWORKS", null, 0),
             master(11, "INSTANCE", "bracket_long", "SOLIDWORKS", null, 0),
             "INSERT INTO EPMDocument VALUES (100, 10, 'A', 1, 2, NULL)",
             "INSERT INTO EPMDocument VALUES (110, 11, 'A', 1, 1, NULL)",
             "INSERT INTO EPMSepFamilyTable VALUES (1000)",
             "INSERT INTO EPMContainedIn VALUES (100, 1000)",
             "INSERT INTO EPMContainedIn VALUES (110, 1000)",
             // a generic without a CAD name gives no extension
             master(13, "GENERIC-2", null, "SOLIDWORKS", null, 0),
             master(14, "INSTANCE-2", "washer", "SOLIDWORKS", null, 0),
             "INSERT INTO EPMDocument VALUES (130, 13, 'A', 1, 2, NULL)",
             "INSERT INTO EPMDocument VALUES (140, 14, 'A', 1, 1, NULL)",
             "INSERT INTO EPMSepFamilyTable VALUES (1001)",
             "INSERT INTO EPMContainedIn VALUES (130, 1001)",
             "INSERT INTO EPMContainedIn VALUES (140, 1001)");

        assertEquals(Boolean.FALSE, check());
        String log = log("EPMDocCADNameConflict.log");
        assertTrue(log.contains("Conflict for CADName bracket_long.sldprt"));
        assertFalse(log.contains("washer"));
    }

    @Test
    public void onlyProjectsKeepNamesApart() throws Exception {
        // The same name under two different Project2 containers, 5 and 6, is no conflict.
        exec(master(1, "D1", "bolt.prt", "PROE", "wt.projmgmt.admin.Project2", 5),
             master(2, "D2", "bolt.prt", "PROE", "wt.projmgmt.admin.Project2", 6));
        assertEquals(Boolean.TRUE, check());

        // Product and library containers don't keep equal names apart, so nut.prt clashes; the
        // second run's log no longer names bolt.prt.
        exec(master(3, "D3", "nut.prt", "PROE", "wt.pdmlink.PDMLinkProduct", 7),
             master(4, "D4", "nut.prt", "PROE", "wt.inf.library.WTLibrary", 8));
        assertEquals(Boolean.FALSE, check());
        String log = log("EPMDocCADNameConflict.log");
        assertTrue(log.contains("Conflict for CADName nut.prt"));
        assertFalse(log.contains("bolt.prt"));
    }

    @Test
    public void projectLinkOfOneMasterIsNotKeptForTheNext() throws Exception {
        // Only D2 reaches project 5, through document 20's domain 7; if that link carried over to
        // D3, D3 would be set apart from D1 and the BOLT.prt clash would be missed.
        exec(master(1, "D1", "bolt.prt", "PROE", null, 0),
             master(2, "D2", "nut.prt", "PROE", null, 0),
             master(3, "D3", "BOLT.prt", "PROE", null, 0),
             // without the master's container reference the project is found through its domain
             "ALTER TABLE EPMDocumentMaster DROP COLUMN idA3containerReference",
             "INSERT INTO EPMDocument VALUES (20, 2, 'A', 1, 0, 7)",
             "INSERT INTO ProjectDomainLink VALUES ('wt.projmgmt.admin.Project2', 5, 7)");

        assertEquals(Boolean.FALSE, check());
        assertTrue(log("EPMDocCADNameConflict.log").contains("Conflict for CADName BOLT.prt"));
    }
}
