/*
 * Holds one component entry (file name, version, size in bytes and SHA-256 hex) as a mutable value
 * whose equality and hash code cover all four fields. FileWorker builds it from a name#size#hash
 * line and leaves version null.
 */
package hr.tormevik.fileworker;

public class Datoteka {

    private String naziv;
    private String verzija;
    /**
     * Boxed Long, so it may be null like the other fields.
     */
    private Long velicinaByte;
    private String hashSHA256;

    public Datoteka(String naziv, String verzija, Long velicinaByte, String hashSHA256) {
        this.naziv = naziv;
        this.verzija = verzija;
        this.velicinaByte = velicinaByte;
        this.hashSHA256 = hashSHA256;
    }

    public String getNaziv() {
        return this.naziv;
    }

    public void setNaziv(String naziv) {
        this.naziv = naziv;
    }

    public String getVerzija() {
        return this.verzija;
    }

    public void setVerzija(String verzija) {
        this.verzija = verzija;
    }

    public Long getVelicinaByte() {
        return this.velicinaByte;
    }

    public void setVelicinaByte(Long velicinaByte) {
        this.velicinaByte = velicinaByte;
    }

    public String getHashSHA256() {
        return this.hashSHA256;
    }

    public void setHashSHA256(String hashSHA256) {
        this.hashSHA256 = hashSHA256;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
        // Datoteka.
        if (o == null || getClass() != o.getClass()) return false;

        Datoteka datoteka = (Datoteka) o;

        // Null-safe per field: two nulls count as equal, while null against a value does not.
        if (naziv != null ? !naziv.equals(datoteka.naziv) : datoteka.naziv != null) return false;
        if (verzija != null ? !verzija.equals(datoteka.verzija) : datoteka.verzija != null) return false;
        if (velicinaByte != null ? !velicinaByte.equals(datoteka.velicinaByte) : datoteka.velicinaByte != null)
            return false;
        return hashSHA256 != null ? hashSHA256.equals(datoteka.hashSHA256) : datoteka.hashSHA256 == null;
    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals, in the same order, with 31 as the multiplier and 0
        // for null, so equal objects get equal hash codes.
        int result = naziv != null ? naziv.hashCode() : 0;
        result = 31 * result + (verzija != null ? verzija.hashCode() : 0);
        result = 31 * result + (velicinaByte != null ? velicinaByte.hashCode() : 0);
        result = 31 * result + (hashSHA256 != null ? hashSHA256.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Datoteka{" +
                "naziv='" + naziv + '\'' +
                ", verzija='" + verzija + '\'' +
                ", velicinaByte=" + velicinaByte +
                ", hashSHA256='" + hashSHA256 + '\'' +
                '}';
    }
}
