/*
 * Builds spreadsheet exports of send records in memory and returns the finished .xlsx file as
 * bytes. Each export method creates a new workbook with one sheet, a bold header row, and one data
 * row per input record. Text falls back to "" and ids fall back to 0 when null. Timestamps are
 * written as formatted text. Columns are auto-sized before the workbook is written to a byte
 * array, and any failure is rethrown unchecked.
 */
package com.lanvedor.campaign.service.servicesImpl;

import com.lanvedor.campaign.dto.report.SendsExportRowDto;

import java.io.ByteArrayOutputStream;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.stereotype.Service;

@Service
public class ExcelExportServiceImpl {

    /**
     * Timestamps are turned into strings with this pattern, so the cells hold text such as
     * "2024-01-31 09:05:00" rather than spreadsheet date values.
     */
    private static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * The position of each header is the column index the data loop writes to, so columns 0 to 7
     * must keep this order.
     */
    private static final String[] HEADERS = {
            "ID Campa\u00f1a", "Plantilla", "Categor\u00eda", "Destinatario",
            "ID Cliente", "Estado", "Hora de Env\u00edo", "Hora \u00daltimo Estado"
    };

    /**
     * An empty list gives a sheet with only the header row. For n records the data fills rows 1 to
     * n under the header in row 0.
     */
    public byte[] buildSendsExcel(List<SendsExportRowDto> rows) {
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet("Env\u00edos");

            // The style is created once per workbook and shared by every header cell, because cell
            // styles belong to the workbook that created them.
            CellStyle headerStyle = createHeaderStyle(workbook);
            createDateStyle(workbook);

            // Header row
            Row headerRow = sheet.createRow(0);
            for (int i = 0; i < HEADERS.length; i++) {
                Cell cell = headerRow.createCell(i);
                cell.setCellValue(HEADERS[i]);
                cell.setCellStyle(headerStyle);
            }

            // Data rows
            int rowIdx = 1;
            // rowIdx starts at 1 and is post-incremented, so with three records the rows are 1, 2
            // and 3, in list order.
            for (SendsExportRowDto row : rows) {
                Row dataRow = sheet.createRow(rowIdx++);
                // Ids are written as numeric cells, and a null campaign id or client id shows as 0
                // instead of a blank cell.
                dataRow.createCell(0).setCellValue(row.getCampaignId() != null ? row.getCampaignId() : 0);
                dataRow.createCell(1).setCellValue(str(row.getTemplateName()));
                dataRow.createCell(2).setCellValue(str(row.getTemplateCategory()));
                dataRow.createCell(3).setCellValue(str(row.getRecipient()));
                dataRow.createCell(4).setCellValue(row.getClientId() != null ? row.getClientId() : 0);
                dataRow.createCell(5).setCellValue(str(row.getStatus()));

                Cell sentCell = dataRow.createCell(6);
                // A null timestamp leaves an empty text cell, so missing send and status times
                // show blank.
                sentCell.setCellValue(row.getSentAt() != null ? row.getSentAt().format(FMT) : "");

                Cell lastCell = dataRow.createCell(7);
                lastCell.setCellValue(row.getLastStatusAt() != null ? row.getLastStatusAt().format(FMT) : "");
            }

            // Auto-size columns
            for (int i = 0; i < HEADERS.length; i++) {
                // Auto-sizing runs after all rows are filled so that widths fit the longest value
                // in each column, headers included.
                sheet.autoSizeColumn(i);
            }

            // The workbook is serialized before the try block closes it, so the byte array holds
            // the complete file.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            workbook.write(out);
            return out.toByteArray();

        } catch (Exception e) {
            // Checked I/O errors from writing or closing, and any runtime error from the row loop,
            // all reach the caller as one RuntimeException with the cause attached.
            throw new RuntimeException("Error generando Excel de envíos", e);
        }
    }

    /**
     * White bold text on a solid dark green fill, centered, with a thin bottom border. The fill
     * color shows only because the fill pattern is SOLID_FOREGROUND.
     */
    private CellStyle createHeaderStyle(Workbook workbook) {
        CellStyle style = workbook.createCellStyle();
        Font font = workbook.createFont();
        font.setBold(true);
        font.setColor(IndexedColors.WHITE.getIndex());
        style.setFont(font);
        style.setFillForegroundColor(IndexedColors.DARK_GREEN.getIndex());
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        style.setAlignment(HorizontalAlignment.CENTER);
        style.setBorderBottom(BorderStyle.THIN);
        return style;
    }

    /**
     * The format string uses spreadsheet format codes rather than the DateTimeFormatter pattern
     * held in FMT.
     */
    private CellStyle createDateStyle(Workbook workbook) {
        CellStyle style = workbook.createCellStyle();
        DataFormat format = workbook.createDataFormat();
        style.setDataFormat(format.getFormat("yyyy-mm-dd hh:mm:ss"));
        return style;
    }

    /**
     * The detail export adds separate delivered, read, responded and failed times after the send
     * time, giving 11 columns that map one to one onto indexes 0 to 10 below.
     */
    private static final String[] SENDS_DETAIL_HEADERS = {
            "ID Campa\u00f1a", "Plantilla", "Categor\u00eda", "Destinatario",
            "ID Cliente", "Estado", "Hora Env\u00edo", "Hora Entrega",
            "Hora Lectura", "Hora Respuesta", "Hora Fallo"
    };

    /**
     * Follows the same flow as buildSendsExcel on a sheet with a different name and the wider
     * column set. An empty list again yields only the header row.
     */
    public byte[] buildSendsDetailExcel(List<SendsExportRowDto> rows) {
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet("Detalle Env\u00edos");

            CellStyle headerStyle = createHeaderStyle(workbook);

            Row headerRow = sheet.createRow(0);
            for (int i = 0; i < SENDS_DETAIL_HEADERS.length; i++) {
                Cell cell = headerRow.createCell(i);
                cell.setCellValue(SENDS_DETAIL_HEADERS[i]);
                cell.setCellStyle(headerStyle);
            }

            int rowIdx = 1;
            for (SendsExportRowDto row : rows) {
                Row dataRow = sheet.createRow(rowIdx++);
                dataRow.createCell(0).setCellValue(row.getCampaignId() != null ? row.getCampaignId() : 0);
                dataRow.createCell(1).setCellValue(str(row.getTemplateName()));
                dataRow.createCell(2).setCellValue(str(row.getTemplateCategory()));
                dataRow.createCell(3).setCellValue(str(row.getRecipient()));
                dataRow.createCell(4).setCellValue(row.getClientId() != null ? row.getClientId() : 0);
                dataRow.createCell(5).setCellValue(str(row.getStatus()));
                // Each lifecycle timestamp is written independently, so a message that failed
                // before delivery shows a send and a fail time with blank delivered, read and
                // responded cells.
                dataRow.createCell(6).setCellValue(row.getSentAt() != null ? row.getSentAt().format(FMT) : "");
                dataRow.createCell(7).setCellValue(row.getDeliveredAt() != null ? row.getDeliveredAt().format(FMT) : "");
                dataRow.createCell(8).setCellValue(row.getReadAt() != null ? row.getReadAt().format(FMT) : "");
                dataRow.createCell(9).setCellValue(row.getRespondedAt() != null ? row.getRespondedAt().format(FMT) : "");
                dataRow.createCell(10).setCellValue(row.getFailedAt() != null ? row.getFailedAt().format(FMT) : "");
            }

            for (int i = 0; i < SENDS_DETAIL_HEADERS.length; i++) {
                sheet.autoSizeColumn(i);
            }

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            workbook.write(out);
            return out.toByteArray();

        } catch (Exception e) {
            throw new RuntimeException("Error generando Excel de detalle de envíos", e);
        }
    }

    /**
     * Maps null to an empty string so that no text cell receives null.
     */
    private String str(String value) {
        return value != null ? value : "";
    }
}
