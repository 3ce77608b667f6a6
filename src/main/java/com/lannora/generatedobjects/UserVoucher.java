/*
 * Links a user to a voucher, with a GUID, a new flag, points and a status, each related record
 * held as an id and as a nested object. The voucher adapters read only Voucher_Id and resolve the
 * Voucher themselves.
 */
package com.lannora.generatedobjects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.lannora.helpers.RestBaseObject;

import java.io.Serializable;

/**
 * User voucher object (relation between user and voucher)
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class UserVoucher extends RestBaseObject implements Serializable {
    public int Id;
    public String CreatedBy;
    public String UpdatedBy;
    public String TouchedBy;
    public String UpdatedAt;
    public String CreatedAt;
    public String PropertyBag;
    public Boolean IsPublished;
    public Boolean IsDeleted;
    public int User_Id;
    public User User;
    public int Voucher_Id;
    public Voucher Voucher;
    public String GUID;
    public Boolean IsNew;
    public int Points;
    public VoucherStatus VoucherStatus;
    /**
     * VoucherStatus_Id is an int and is always written, while VoucherStatus may be null and is
     * then omitted.
     */
    public int VoucherStatus_Id;
}
