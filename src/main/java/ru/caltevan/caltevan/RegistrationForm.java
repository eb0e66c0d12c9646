/*
 * Holds the registration fields and checks them. isValid needs every field except phone to be
 * non-blank, and the email to match a loose address pattern.
 */
package ru.caltevan.caltevan;

/**
 * The registration request. All fields but the phone are required.
 */
class RegistrationForm {
    final String surname;
    final String name;
    final String city;
    final String school;
    final String email;
    final String phone;

    RegistrationForm(String surname, String name, String city, String school, String email, String phone) {
        this.surname = surname;
        this.name = name;
        this.city = city;
        this.school = school;
        this.email = email;
        this.phone = phone;
    }

    boolean isValid() {
        return !surname.trim().isEmpty() && !name.trim().isEmpty() && !city.trim().isEmpty()
                && !school.trim().isEmpty() && email.matches("^.+@.+\\..{2,}$");
    }
}
