/*
 * Stand-in for the host database session (the start): makes LOBs of files, calls one stored
 * procedure for each command, commits as the calling session would, and prints the return code,
 * error_msg[0] and the outputs. The repository is a file database under target/, and ordsys.sql
 * runs first. An object is kept as FILE (binary) beside FILE.xml (metadata) and FILE.ext
 * (extension); --bfile hands FILE over as a BFILE instead of a BLOB.
 *
 *   meta      FILE [METHOD [FORMAT SHEET]]
 *   anon      FILE OUT UID [METHOD [CTYPE]]
 *   isanon    FILE [METHOD [CTYPE]]
 *   validate  FILE [METHOD [CHARSET]]
 *   ctinsert  XML [FLAGS [TABLE=CSV ...]]   TABLE: codes voi identical rels idcodes idsnomed
 *   docinsert NAME FILE
 */
package host;

import java.io.FileInputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.jdbc.OracleDriver;
import oracle.ord.dicom.adapter.DicomAnonymousAdapter;
import oracle.ord.dicom.adapter.DicomConformanceAdapter;
import oracle.ord.dicom.adapter.DicomGetMetaAdapter;
import oracle.ord.dicom.ct.DicomCtRepository;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.obj.DicomObj;
import oracle.sql.ARRAY;
import oracle.sql.BFILE;
import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.sql.STRUCT;

/**
 * Takes the command from the first argument once any --bfile flag is removed. METHOD is read from
 * args index 3 for anon and index 1 otherwise, while docinsert always uses 0. FILE and FILE.ext
 * become BLOBs, and a missing file gives an empty one; FILE.xml is loaded only when METHOD is
 * non-zero. One-element arrays serve as the adapters' out parameters, and validate looks up logged
 * messages by the SOP instance UID it parses from FILE itself. For ctinsert, each TABLE=CSV
 * argument becomes an ARRAY of comma-split STRUCTs, placed by the table's position in TABLES, so
 * an unnamed table stays null. The result and SOP lines print only when an adapter filled them.
 */
public class DicomHost
{
  private static final List<String> TABLES =
    List.of("codes", "voi", "identical", "rels", "idcodes", "idsnomed");

  public static void main(String[] argv) throws Exception
  {
    System.setProperty("ordsys.url",
      System.getProperty("ordsys.url", "jdbc:h2:./target/ordsys;MODE=Oracle"));
    Connection conn = new OracleDriver().defaultConnection();
    conn.createStatement().execute("runscript from 'classpath:/ordsys.sql'");
    List<String> args = new ArrayList<>(Arrays.asList(argv));
    boolean bfile = args.remove("--bfile");
    String command = args.remove(0);
    String file = args.get(0);
    int method = Integer.parseInt(command.equals("docinsert") ? "0" :
                                  arg(args, command.equals("anon") ? 3 : 1, "0"));
    BFILE source = new BFILE(file);
    BLOB blob = read(file);
    CLOB metadata = method != 0 && Files.exists(Path.of(file + ".xml")) ?
      new CLOB(Files.readString(Path.of(file + ".xml"))) : null;
    BLOB extension = read(file + ".ext");
    String[] error = {""};
    String[] series = {null}, study = {null}, sopInstance = {null}, sopClass = {null};
    Integer[] result = {null};
    int rc = 0;

    switch (command)
    {
      case "meta":
      {
        CLOB[] doc = {new CLOB()};
        BLOB[] ext = {new BLOB()};
        String format = arg(args, 2, "ALL"), sheet = arg(args, 3, "ordcmmp.xml");
        rc = bfile ?
          DicomGetMetaAdapter.getDicomProperties(method, source, format, sheet, doc, series,
            study, sopInstance, sopClass, ext, error) :
          DicomGetMetaAdapter.getDicomProperties(method, blob, format, sheet, doc, series,
            study, sopInstance, sopClass, ext, error);
        System.out.println(text(doc[0]));
        save(method, file, doc[0], ext[0]);
        break;
      }
      case "anon":
      {
        BLOB[] dst = {new BLOB()}, ext = {new BLOB()};
        CLOB[] doc = {new CLOB()};
        sopInstance[0] = args.get(2);
        String ctype = arg(args, 4, "");
        rc = bfile ?
          DicomAnonymousAdapter.makeAnonymous(method, source, metadata, extension, ctype, dst,
            doc, series, study, sopInstance, sopClass, ext, error) :
          DicomAnonymousAdapter.makeAnonymous(method, blob, metadata, extension, ctype, dst,
            doc, series, study, sopInstance, sopClass, ext, error);
        Files.write(Path.of(args.get(1)), dst[0].getBytes(1, (int) dst[0].length()));
        save(method, args.get(1), doc[0], ext[0]);
        break;
      }
      case "isanon":
        rc = bfile ?
          DicomAnonymousAdapter.isAnonymous(method, source, metadata, extension,
            arg(args, 2, ""), result, error) :
          DicomAnonymousAdapter.isAnonymous(method, blob, metadata, extension,
            arg(args, 2, ""), result, error);
        break;
      case "validate":
      {
        rc = bfile ?
          DicomConformanceAdapter.conformanceValidate(method, source, metadata, extension,
            arg(args, 2, ""), result, error) :
          DicomConformanceAdapter.conformanceValidate(method, blob, metadata, extension,
            arg(args, 2, ""), result, error);
        DicomObj dobj = new DicomObj(new DicomInputStream(new FileInputStream(file)));
        dobj.parseInputStream();
        PreparedStatement stmt = conn.prepareStatement("select MSG_TIME, RULE_NAME, MSG_TYPE," +
          " MESSAGE, USER_NAME from ORDSYS.ORDDCM_CT_VLD_MSG where SOP_INSTANCE_UID = ?" +
          " order by MSG_TIME");
        stmt.setString(1, dobj.getSOPInstanceUID());
        ResultSet rs = stmt.executeQuery();
        while (rs.next())
        {
          System.out.println(rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3) +
                             " " + rs.getString(4) + " (" + rs.getString(5) + ")");
        }
        break;
      }
      case "ctinsert":
      {
        ARRAY[] arrays = new ARRAY[TABLES.size()];
        for (String table : args.subList(Math.min(2, args.size()), args.size()))
        {
          List<Object> rows = new ArrayList<>();
          for (String line : Files.readAllLines(Path.of(table.substring(table.indexOf('=') + 1))))
          {
            rows.add(new STRUCT(line.split(",")));
          }
          arrays[TABLES.indexOf(table.substring(0, table.indexOf('=')))] =
            new ARRAY(rows.toArray());
        }
        rc = DicomCtRepository.insert(new CLOB(Files.readString(Path.of(file))), arrays[0],
          arrays[1], arrays[2], arrays[3], arrays[4], arrays[5],
          Integer.parseInt(arg(args, 1, "0")), error);
        break;
      }
      case "docinsert":
      {
        PreparedStatement stmt = conn.prepareStatement(
          "merge into ORDSYS.ORDDCM_DOCUMENTS key (DOC_NAME) values (?, ?)");
        stmt.setString(1, file);
        stmt.setString(2, Files.readString(Path.of(args.get(1))));
        stmt.executeUpdate();
        break;
      }
      default:
        throw new IllegalArgumentException("unknown command " + command);
    }
    conn.commit();
    System.out.println("return code " + rc + ", error_msg: " + error[0]);
    if (result[0] != null)
    {
      System.out.println("result " + result[0]);
    }
    if (sopClass[0] != null)
    {
      System.out.println("SOP class " + sopClass[0] + ", SOP instance " + sopInstance[0] +
                         ", study " + study[0] + ", series " + series[0]);
    }
  }

  private static String arg(List<String> args, int index, String otherwise)
  {
    return index < args.size() ? args.get(index) : otherwise;
  }

  private static BLOB read(String file) throws Exception
  {
    Path path = Path.of(file);
    return new BLOB(Files.exists(path) ? Files.readAllBytes(path) : new byte[0]);
  }

  private static String text(CLOB clob) throws Exception
  {
    StringWriter out = new StringWriter();
    clob.getCharacterStream().transferTo(out);
    return out.toString();
  }

  /** Method 1 keeps the metadata and the extension beside the object. */
  private static void save(int method, String file, CLOB doc, BLOB ext) throws Exception
  {
    if (method == 1)
    {
      Files.writeString(Path.of(file + ".xml"), text(doc));
      Files.write(Path.of(file + ".ext"), ext.getBytes(1, (int) ext.length()));
      System.out.println("saved " + file + ".xml and " + file + ".ext (" + ext.length() +
                         " bytes)");
    }
  }
}
