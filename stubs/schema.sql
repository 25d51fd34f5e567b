-- Stand-in for the Windchill tables that the EPM upgrade tools read and write,
-- with only the columns their SQL names. Runs on H2 in Oracle mode, in the
-- schema of the database user (see wt.properties).

CREATE TABLE EPMDocumentMaster (
    idA2A2 NUMBER(19) PRIMARY KEY,
    documentNumber VARCHAR2(200),
    CADName VARCHAR2(200),
    authoringApplication VARCHAR2(60),
    ownerApplication VARCHAR2(60),
    classnamekeycontainerreferen VARCHAR2(200),
    idA3containerReference NUMBER(19)
);

CREATE TABLE EPMDocument (
    idA2A2 NUMBER(19) PRIMARY KEY,
    idA3MasterReference NUMBER(19),
    versionIdA2versionInfo VARCHAR2(60),
    latestIterationInfo NUMBER(1),
    familyTableStatus NUMBER(10),
    idA3DomainRef NUMBER(19)
);

CREATE TABLE StringDefinition (
    idA2A2 NUMBER(19) PRIMARY KEY,
    name VARCHAR2(200)
);

CREATE TABLE StringValue (
    idA2A2 NUMBER(19) PRIMARY KEY,
    idA3A4 NUMBER(19),
    idA3A6 NUMBER(19),
    value2 VARCHAR2(2000)
);

CREATE TABLE EPMSepFamilyTable (
    idA2A2 NUMBER(19) PRIMARY KEY
);

-- role A: the instance (or member) document, role B: the generic or family table
CREATE TABLE EPMContainedIn (
    idA3A5 NUMBER(19),
    idA3B5 NUMBER(19)
);

-- role A: the project, role B: the domain
CREATE TABLE ProjectDomainLink (
    classnameKeyRoleAObjectRef VARCHAR2(200),
    idA3A5 NUMBER(19),
    idA3B5 NUMBER(19)
);

CREATE TABLE EPMCADNameSpace (
    CADName VARCHAR2(200),
    idA3A3 NUMBER(19)
);

CREATE TABLE ApplicationData (
    idA2A2 NUMBER(19) PRIMARY KEY,
    fileName VARCHAR2(200),
    role VARCHAR2(60)
);

-- role A: the document, role B: its content
CREATE TABLE HolderToContent (
    idA3A5 NUMBER(19),
    idA3B5 NUMBER(19)
);

CREATE TABLE EPMMemberLink (
    idA3B5 NUMBER(19),
    asStoredChildName VARCHAR2(200)
);

CREATE TABLE EPMReferenceLink (
    idA3B5 NUMBER(19),
    asStoredChildName VARCHAR2(200)
);
