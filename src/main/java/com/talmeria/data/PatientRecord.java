package com.talmeria.data;

import java.io.Serializable;
import java.util.Calendar;

/**
 * Patient data holder: ids, sortOrder and visitCount use -1 for "not set", text fields use "", and
 * flags start false.
 */
public final class PatientRecord implements Serializable {
    private int patientId;
    private int clinicId;
    private boolean active;
    private boolean verified;
    private boolean consentGiven;
    private String lastName;
    private String firstName;
    private String middleName;
    private String address;
    private String middleInitial;
    private String suffix;
    private String city;
    private String postalCode;
    private int sortOrder;
    private Calendar birthDate;
    private int visitCount;
    private String email;
    private String phone;
    private String mobilePhone;
    private int insuranceId;
    private String notes;
    private String deviceId;

    /**
     * birthDate starts at the current time rather than null, so an unset birth date cannot be told
     * apart from one set to now.
     */
    public PatientRecord() {
        patientId = -1;
        clinicId = -1;
        active = false;
        verified = false;
        consentGiven = false;
        lastName = "";
        firstName = "";
        middleName = "";
        address = "";
        middleInitial = "";
        suffix = "";
        city = "";
        postalCode = "";
        sortOrder = -1;
        birthDate = Calendar.getInstance();
        visitCount = -1;
        email = "";
        phone = "";
        mobilePhone = "";
        insuranceId = -1;
        notes = "";
    }

    public final int getPatientId() {
        return patientId;
    }

    /**
     * Setters store the given value without checks; null Strings and a null birthDate are accepted
     * and returned as they are.
     */
    public final void setPatientId(final int patientId) {
        this.patientId = patientId;
    }

    public final void setFirstName(final String firstName) {
        this.firstName = firstName;
    }

    public final void setBirthDate(final Calendar birthDate) {
        this.birthDate = birthDate;
    }

    public final void setActive(final boolean isActive) {
        this.active = isActive;
    }

    public final int getClinicId() {
        return clinicId;
    }

    public final void setClinicId(final int clinicId) {
        this.clinicId = clinicId;
    }

    public final void setMiddleName(final String middleName) {
        this.middleName = middleName;
    }

    public final void setConsentGiven(final boolean consentGiven) {
        this.consentGiven = consentGiven;
    }

    public final int getInsuranceId() {
        return insuranceId;
    }

    public final void setInsuranceId(final int insuranceId) {
        this.insuranceId = insuranceId;
    }

    public final void setAddress(final String address) {
        this.address = address;
    }

    public final void setVerified(final boolean verified) {
        this.verified = verified;
    }

    public final void setSortOrder(final int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public final void setCity(final String city) {
        this.city = city;
    }

    public final boolean isActive() {
        return active;
    }

    public final void setPostalCode(final String postalCode) {
        this.postalCode = postalCode;
    }

    public final boolean isConsentGiven() {
        return consentGiven;
    }

    public final String getFirstName() {
        return firstName;
    }

    public final void setLastName(final String lastName) {
        this.lastName = lastName;
    }

    public final String getMiddleName() {
        return middleName;
    }

    public final void setEmail(final String email) {
        this.email = email;
    }

    public final String getCity() {
        return city;
    }

    public final void setNotes(final String notes) {
        this.notes = notes;
    }

    public final String getPostalCode() {
        return postalCode;
    }

    public final void setPhone(final String phone) {
        this.phone = phone;
    }

    public final String getLastName() {
        return lastName;
    }

    public final void setMobilePhone(final String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    /**
     * Returns the stored Calendar itself, so changing it changes this record.
     */
    public final Calendar getBirthDate() {
        return birthDate;
    }

    /**
     * visitCount has no setter in this class, so a new record reports -1.
     */
    public final int getVisitCount() {
        return visitCount;
    }

    public final String getEmail() {
        return email;
    }

    public final int getSortOrder() {
        return sortOrder;
    }

    public final boolean isVerified() {
        return verified;
    }

    public final String getNotes() {
        return notes;
    }

    public final String getPhone() {
        return phone;
    }

    public final String getMobilePhone() {
        return mobilePhone;
    }

    public final void setDeviceId(final String deviceId) {
        this.deviceId = deviceId;
    }

}
