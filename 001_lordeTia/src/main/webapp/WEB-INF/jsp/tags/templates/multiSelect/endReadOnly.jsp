</select>
