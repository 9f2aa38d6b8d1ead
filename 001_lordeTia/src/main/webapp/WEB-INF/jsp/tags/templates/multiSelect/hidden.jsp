</select><script>(function (s) { s[s.length - 1].style.display = "none"; })(document.getElementsByTagName("select"));</script>
