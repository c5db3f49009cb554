/*
 * Keys of report fields, each resolved once at construction into the string that goes on the wire.
 */
package com.braroto.cmf.statistics;

import java.util.Locale;

/**
 * Report field keys. Each key is the lower-case constant name (e.g. APP_ID is "app_id"), except
 * where a name is given; keys that are also read from URL queries equal those query names.
 */
public enum FieldType {
    AC, ACO, ACT, ADUR, AMO, APPID, APP_CHANNEL, APP_ID, BCNT, BLEN, BPOS, CDEID, CDEV, CH, CID, CMFID,
    CMFV, CUSTID, DAM, DAP, DATA_DIR, DCO, DET, DID, DMO, DSB, DSO, DT, DUR, DV, ERR, FPS, FSCNT, GEO,
    GID, HTTP_PORT, IIPL, LID, LIVEID, LSBV, MAC, NT, P1, P2, P2P, PAY, PCNT, PID, PLATID, PLEN, PLID,
    PLV, PORT, POS, PPOS, PREL, PT, QOS, R, RESULT, ROMV, SCMFV, SID, SN, SPLATID, ST, STATION,
    STREAM_ID("streamid"), TASKID, TERMID, TIME, TOKEN, TYPE, UM, UTIME, UUID, VACNT, VC, VCT, VDL,
    VDS, VFN, VID, VPT, VR, VT, VTYPE;

    private final String mName;

    FieldType() {
        // Locale.US keeps keys such as "app_id" the same whatever the device language.
        mName = name().toLowerCase(Locale.US);
    }

    /**
     * Used only by STREAM_ID, whose key "streamid" drops the underscore that the default rule
     * would keep.
     */
    FieldType(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
