/*
 * Keeps the owner's customers in the customers table, with the document number as the practical
 * key. upsert looks a customer up through byDocument and then either updates that row or inserts a
 * new one. search, byDocument and delete filter on the owner's email, and insert stamps it on new
 * rows.
 */
package com.velribex.desktop.db;

import com.example.fredtechsystem.DocumentValidator;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/** Clientes del dueño. Modelo propio del escritorio: { id, idType, document, name, … }. */
public final class CustomerRepo {

  /** Cliente tal como se guarda. */
  public static final class Customer {
    /**
     * 0 until the row is read back through map.
     */
    public long id;
    /**
     * Defaults give a new Customer a type and non-null document and name before the form is
     * filled.
     */
    public String idType = DocumentValidator.TYPE_CEDULA;
    public String document = "";
    public String name = "";
    public String email;
    public String phone;
    public String address;

    @Override public String toString() { return name + " — " + document; }
  }

  private final Db db;
  private final String owner;

  public CustomerRepo(Db db, String owner) {
    this.db = db;
    this.owner = owner;
  }

  private static Customer map(ResultSet rs) throws SQLException {
    Customer c = new Customer();
    c.id = rs.getLong("id");
    c.idType = rs.getString("idType");
    c.document = rs.getString("document");
    c.name = rs.getString("name");
    c.email = rs.getString("email");
    c.phone = rs.getString("phone");
    c.address = rs.getString("address");
    return c;
  }

  /** Búsqueda local por nombre o documento (subcadena). */
  public List<Customer> search(String text, int limit) throws SQLException {
    // A null or blank text becomes "%%", which matches every customer. Otherwise the trimmed text
    // matches anywhere in name or document, and results are ordered by name ignoring letter case.
    String like = "%" + (text == null ? "" : text.trim()) + "%";
    return db.query("SELECT * FROM customers WHERE userEmail = ? AND (name LIKE ? OR document LIKE ?)"
        + " ORDER BY name COLLATE NOCASE LIMIT ?", CustomerRepo::map, owner, like, like, limit);
  }

  public Customer byDocument(String document) throws SQLException {
    return db.queryOne("SELECT * FROM customers WHERE userEmail = ? AND document = ?",
        CustomerRepo::map, owner, document);
  }

  /** Alta/actualización por documento; devuelve el id. */
  public long upsert(Customer in) throws SQLException {
    // The lookup is by document within this owner, so a changed document number inserts a new row
    // instead of updating the old one.
    Customer existing = byDocument(in.document);
    if (existing != null) {
      // idType and name are always overwritten. email, phone and address keep their stored values
      // when ProductRepo.blankToNull returns null for them.
      db.update("UPDATE customers SET idType = ?, name = ?, email = COALESCE(?, email),"
          + " phone = COALESCE(?, phone), address = COALESCE(?, address) WHERE id = ?",
          in.idType, in.name, ProductRepo.blankToNull(in.email), ProductRepo.blankToNull(in.phone),
          ProductRepo.blankToNull(in.address), existing.id);
      return existing.id;
    }
    return db.insert("INSERT INTO customers (userEmail, idType, document, name, email, phone, address)"
        + " VALUES (?, ?, ?, ?, ?, ?, ?)", owner, in.idType, in.document, in.name,
        ProductRepo.blankToNull(in.email), ProductRepo.blankToNull(in.phone),
        ProductRepo.blankToNull(in.address));
  }

  public void delete(long id) throws SQLException {
    // An id that is unknown or belongs to another owner matches no row and changes nothing.
    db.update("DELETE FROM customers WHERE id = ? AND userEmail = ?", id, owner);
  }
}
