/*
 * Holds one verify entry as a mutable serializable bean: entity, entityId and entryPk point at the
 * bill row, verifyRelation and iswrittenoffverify describe the link, and the two quantities carry
 * the amounts verified on that row.
 */
package kd.scm.pur.common.consts;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * @description 核销明细：one verify (write-off) entry of a bill. The verified quantities start at
 * zero, so repeated entries can be added up.
 */
public class APVerifyEntryVo implements Serializable {

    /**
     * Fixed version id, so serialized entries stay readable across builds as long as the fields
     * keep their types.
     */
    private static final long serialVersionUID = 1L;

    /** 核销单据实体，如 im_purinbill */
    private String entity;

    private Long entityId;

    private Long entryPk;

    /** 核销关联关系：appurin、appurreced、appurreturn、purself */
    private String verifyRelation;

    /**
     * Boxed and null until set; read it with Boolean.TRUE.equals, since unboxing a null throws
     * NullPointerException.
     */
    private Boolean iswrittenoffverify;

    private BigDecimal verifyQty = BigDecimal.ZERO;

    private BigDecimal verifyBaseQty = BigDecimal.ZERO;

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public Long getEntryPk() {
        return entryPk;
    }

    public void setEntryPk(Long entryPk) {
        this.entryPk = entryPk;
    }

    public String getVerifyRelation() {
        return verifyRelation;
    }

    public void setVerifyRelation(String verifyRelation) {
        this.verifyRelation = verifyRelation;
    }

    public Boolean getIswrittenoffverify() {
        return iswrittenoffverify;
    }

    public void setIswrittenoffverify(Boolean iswrittenoffverify) {
        this.iswrittenoffverify = iswrittenoffverify;
    }

    public BigDecimal getVerifyQty() {
        return verifyQty;
    }

    /**
     * Takes any value, null included; null replaces the zero start, and adding to it afterwards
     * throws NullPointerException.
     */
    public void setVerifyQty(BigDecimal verifyQty) {
        this.verifyQty = verifyQty;
    }

    public BigDecimal getVerifyBaseQty() {
        return verifyBaseQty;
    }

    public void setVerifyBaseQty(BigDecimal verifyBaseQty) {
        this.verifyBaseQty = verifyBaseQty;
    }
}
