package aluvisa.applications.teddy.reports;

import art.library.model.devices.colors.controller.M.M_ControllerConfiguration;
import art.library.model.devices.colors.controller.M.configuration.M_PhysicalDetectorStrategical;
import art.library.model.devices.colors.controller.M.configuration.M_TrafficGroup;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the report of a controller's general configuration. The rows of values go
 * under the rows already in the first sheet of the xlsx template (xlsx, xlsm), or out as
 * text (csv); pdf runs the program of "Binary path" as: program input.xlsx output.pdf.
 */
public class ReportGeneralController
{
    protected String language = null;
    protected M_ControllerConfiguration configuration = null;
    protected String template = null;
    protected String binaryPath = null;

    public ReportGeneralController(String language, M_ControllerConfiguration configuration, String template, String binaryPath)
    {
        this.language = language;
        this.configuration = configuration;
        this.template = template;
        this.binaryPath = binaryPath;
    }

    protected List<String[]> rows()
    {
        List<String[]> result = new ArrayList<String[]>();
        result.add(new String[]{"Configuration code", configuration.propietary.configurationCode});
        result.add(new String[]{"Controller number", configuration.propietary.controllerNumber});
        result.add(new String[]{"Subcontrollers", "" + configuration.lsubcontroller.size()});
        for (M_TrafficGroup group : configuration.ltrafficGroup)
        {
            result.add(new String[]{"Group " + group.number, "Incompatible", join(group.lincompatibility)});
        }
        for (M_PhysicalDetectorStrategical detector : configuration.lstrategicalDetector)
        {
            result.add(new String[]{"Detector " + detector.number});
        }
        return result;
    }

    protected static String join(List<Integer> lvalue)
    {
        StringBuilder result = new StringBuilder();
        for (Integer value : lvalue) result.append(result.length() > 0 ? " " : "").append(value);
        return result.toString();
    }

    public byte[] generate(String format) throws Exception
    {
        if (format.equalsIgnoreCase("csv"))
        {
            StringBuilder result = new StringBuilder();
            for (String[] row : rows()) result.append(String.join(";", row)).append("\r\n");
            return result.toString().getBytes("UTF-8");
        }
        if (format.equalsIgnoreCase("xlsx") || format.equalsIgnoreCase("xlsm")) return workbook();
        if (format.equalsIgnoreCase("pdf"))
        {
            if (binaryPath == null || binaryPath.isEmpty()) throw new Exception("No binary path to convert to pdf");
            File input = File.createTempFile("report", ".xlsx");
            File output = new File(input.getPath().replace(".xlsx", ".pdf"));
            try
            {
                Files.write(input.toPath(), workbook());
                Process process = new ProcessBuilder(binaryPath, input.getPath(), output.getPath()).inheritIO().start();
                if (process.waitFor() != 0 || !output.exists()) throw new Exception("Conversion to pdf failed");
                return Files.readAllBytes(output.toPath());
            }
            finally
            {
                input.delete();
                output.delete();
            }
        }
        throw new Exception("Format not supported: " + format);
    }

    private byte[] workbook() throws Exception
    {
        try (FileInputStream fis = new FileInputStream(template); XSSFWorkbook workbook = new XSSFWorkbook(fis))
        {
            Sheet sheet = workbook.getSheetAt(0);
            int index = sheet.getLastRowNum() + 1;
            for (String[] values : rows())
            {
                Row row = sheet.createRow(index++);
                for (int i = 0; i < values.length; i++) row.createCell(i).setCellValue(values[i]);
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            workbook.write(bos);
            return bos.toByteArray();
        }
    }

    public void close()
    {
        configuration = null;
    }
}
