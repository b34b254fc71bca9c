package com.lanvedor.campaign.utils;

public final class DepartmentUtil {

    private DepartmentUtil() {
    }

    /**
     * Label of the department behind a campaign's channel code, for the CSV export; known channel
     * codes get their title from CanalMapper, unknown codes are returned unchanged, null gives "".
     */
    public static String getDepartmentByCode(String canal) {
        // Null is handled here, so CanalMapper.getTitle only ever receives a non-null code.
        if (canal == null) return "";
        return CanalMapper.getTitle(canal);
    }
}
