/*
 * JPA entity persisted in the "license" table that holds a license key and an activation date on
 * top of the fields inherited from CommonEntity. Its id is drawn from the shared
 * SEQUENCE_TABLE_GENERATOR table, in the row keyed "LICENSE".
 */
package com.lordeTia.domain.license;

import com.lordeTia.domain.CommonEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;

import java.util.Date;

@Entity(name = "license")
@Table(name = "license")
@TableGenerator(name = "sequenceGenerator_license",
                table = "SEQUENCE_TABLE_GENERATOR",
                pkColumnName = "SEQ_TABLE_NAME",
                pkColumnValue = "LICENSE",
                valueColumnName = "SEQ_NEXT_VALUE",
                initialValue = 1,
                allocationSize = 1)
public class LicenseEntity extends CommonEntity {

    @Id
    @Column(name = "id")
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "sequenceGenerator_license")
    private Long id;

    @Column(name = "license_key")
    private String licenseKey;

    /**
     * No name is given, so the column takes the field name "activated"; the value may be null
     * because nothing here requires it.
     */
    @Column
    private Date activated;

    /**
     * Overrides the id accessor declared by CommonEntity, so shared code can read this generated
     * id.
     */
    @Override
    public Long getId() {
        return id;
    }

    public Date getActivated() {
        return activated;
    }

    public void setActivated(Date activated) {
        this.activated = activated;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }
}
