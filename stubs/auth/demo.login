<?xml version="1.0" encoding="UTF-8"?>
<!-- Login form of the "demo" authority (the stand-in ef.auth beside this file) -->
<ef:login xmlns:ef="http://www.raldanor.com/2000/RaldaNor" title="Login to the EF Portal demo">
  <ef:signature id="_username" label="Username"/>
  <ef:signature id="_password" label="Password" type="password"/>
</ef:login>
