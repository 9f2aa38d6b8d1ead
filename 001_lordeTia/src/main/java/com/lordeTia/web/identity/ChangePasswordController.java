/*
 * Serves the password page for the user whose id is in the path. GET renders the form, while POST
 * validates it with the inherited validate and, if it is valid, stores the new password through
 * UserService and redirects to that user's detail page.
 */
package com.lordeTia.web.identity;

import com.aspectworks.awf.web.ValidationControllerSupport;
import com.lordeTia.service.identity.UserService;
import com.lordeTia.web.breadcrumbs.Breadcrumb;
import com.lordeTia.web.identity.form.PasswordForm;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/settings/user/{id}/password")
@Breadcrumb(url = "/settings/user/{userId}/password", key = "breadcrumb.settings.users.password",
        parent = UserController.class, parentMethod = "showDetailPage")
public class ChangePasswordController extends ValidationControllerSupport {

    private static final String VIEW_NAME = "user.password";

    @Autowired
    private UserService userService;

    @GetMapping
    public String showPage(@PathVariable Long id, @ModelAttribute("passwordForm") PasswordForm form, ModelMap model) {
        model.addAttribute("userId", id);

        return VIEW_NAME;
    }

    @PostMapping
    public String submitForm(@PathVariable Long id, @ModelAttribute("passwordForm") PasswordForm form,
                             BindingResult bindingResult, ModelMap model) {
        validate(form, bindingResult);
        if (bindingResult.hasErrors()) {
            // The model is per request, so userId must be added again when the form is re-rendered
            // with errors.
            model.addAttribute("userId", id);
            return VIEW_NAME;
        }

        userService.updatePassword(id, form.getPassword());

        // Redirecting after the update means a browser refresh does not repost the form.
        return "redirect:/settings/user/" + id;
    }
}
