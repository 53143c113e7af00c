/*
 * Holds one pole record, linked to its point by pointid and pointname, with every attribute kept
 * as a String in a public field. The two long constructors fill all fields in declaration order,
 * one with id and one without. The short constructors set only the point name, photo url and
 * upload flag, plus id in the four-argument form, and leave every other field null.
 */
package alnoto.com.JSRKtka;

public class Pole {
    /**
     * id stays null when the object is built by a constructor that doesn't take it.
     */
    public String id;
    public String pointname;
    public String pointid;
    public String pname;
    public String url;
    public String lat;
    public String lon;
    public String user;
    public String loc,ptype,pheight,pspan,pstatus,mheight,rwidth,pd,lstatus;
    public String lcon,pwire,al,oh,aa,dsol,lcount,l1type,l1power,l2type,l2power,l3type,l3power,lmtype,lmcount,lmpower,accu;
    public String prov,upload,nw,timestamp,remarks;
    /**
     * Leaves every field null, for callers that set the fields one by one.
     */
    public Pole() {
    }

    /**
     * Arguments follow field declaration order from pointname to remarks; because every one is a
     * String, swapped arguments still compile, so callers must keep this order.
     */
    public Pole(String pointname,String pointid, String pname, String url, String lat, String lon, String user, String loc, String ptype, String pheight,String pspan,
                String pstatus, String mheight, String rwidth, String pd, String lstatus, String lcon, String pwire, String al, String oh, String aa,
                String dsol, String lcount, String l1type, String l1power, String l2type, String l2power, String l3type, String l3power,
                String lmtype, String lmcount, String lmpower, String accu, String prov, String upload, String nw, String timestamp, String remarks) {
        this.pointname = pointname;
        this.pointid = pointid;
        this.pname = pname;
        this.url = url;
        this.lat = lat;
        this.lon = lon;
        this.user = user;
        this.loc = loc;
        this.ptype = ptype;
        this.pheight = pheight;
        this.pspan = pspan;
        this.pstatus = pstatus;
        this.mheight = mheight;
        this.rwidth = rwidth;
        this.pd = pd;
        this.lstatus = lstatus;
        this.lcon = lcon;
        this.pwire = pwire;
        this.al = al;
        this.oh = oh;
        this.aa = aa;
        this.dsol = dsol;
        this.lcount = lcount;
        this.l1type = l1type;
        this.l1power = l1power;
        this.l2type = l2type;
        this.l2power = l2power;
        this.l3type = l3type;
        this.l3power = l3power;
        this.lmtype = lmtype;
        this.lmcount = lmcount;
        this.lmpower = lmpower;
        this.accu = accu;
        this.prov = prov;
        this.upload = upload;
        this.nw = nw;
        this.timestamp = timestamp;
        this.remarks = remarks;
    }

    /**
     * Takes the same arguments as the previous constructor with id first.
     */
    public Pole(String id, String pointname,String pointid, String pname, String url, String lat, String lon, String user, String loc, String ptype, String pheight,String pspan,
                String pstatus, String mheight, String rwidth, String pd, String lstatus, String lcon, String pwire, String al, String oh, String aa,
                String dsol, String lcount, String l1type, String l1power, String l2type, String l2power, String l3type, String l3power,
                String lmtype, String lmcount, String lmpower, String accu, String prov, String upload, String nw, String timestamp, String remarks) {
        this.id = id;
        this.pointname = pointname;
        this.pointid = pointid;
        this.pname = pname;
        this.url = url;
        this.lat = lat;
        this.lon = lon;
        this.user = user;
        this.loc = loc;
        this.ptype = ptype;
        this.pheight = pheight;
        this.pspan = pspan;
        this.pstatus = pstatus;
        this.mheight = mheight;
        this.rwidth = rwidth;
        this.pd = pd;
        this.lstatus = lstatus;
        this.lcon = lcon;
        this.pwire = pwire;
        this.al = al;
        this.oh = oh;
        this.aa = aa;
        this.dsol = dsol;
        this.lcount = lcount;
        this.l1type = l1type;
        this.l1power = l1power;
        this.l2type = l2type;
        this.l2power = l2power;
        this.l3type = l3type;
        this.l3power = l3power;
        this.lmtype = lmtype;
        this.lmcount = lmcount;
        this.lmpower = lmpower;
        this.accu = accu;
        this.prov = prov;
        this.upload = upload;
        this.nw = nw;
        this.timestamp = timestamp;
        this.remarks = remarks;
    }


    /**
     * Takes id, pointname, url and upload in that order and sets only those four fields.
     */
    public Pole(String id, String pointname, String url, String upload) {
        this.pointname = pointname;
        this.id = id;
        this.url = url;
        this.upload = upload;
    }

    /**
     * Sets pointname, url and upload only, so id stays null.
     */
    public Pole(String pointname, String url, String upload) {
        this.pointname = pointname;
        this.url = url;
        this.upload = upload;
    }


}
