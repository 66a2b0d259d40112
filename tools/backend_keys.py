#!/usr/bin/env python3
"""Makes what points the app's server names at the backend stand-in (stubs/.../backend/BackendServer):
in <build>/backend/ a hosts file naming the server's loopback address for them (-Djdk.net.hosts.file), the server's
key pair (backend-keys.p12) and a trust store holding the JDK's authorities plus its certificate
(backend-trust.p12, -Djavax.net.ssl.trustStore). Usage: backend_keys.py <build dir> <java home> <loopback address>.
Files already present are kept."""
import os, subprocess, sys

HOSTS = ["service.example", "sync-server.example", "api.example", "app.example", "backend.example", "offers.example"]
PASSWORD = "billfree"  # BackendServer.PASSWORD

build, java_home, ip = os.path.abspath(sys.argv[1]), sys.argv[2], sys.argv[3]
out = os.path.join(build, "backend")
os.makedirs(out, exist_ok=True)
keytool = os.path.join(java_home, "bin", "keytool")


def keytool_run(*args):
    done = subprocess.run([keytool] + list(args), capture_output=True, text=True)
    if done.returncode != 0:
        sys.exit("keytool %s failed:\n%s%s" % (args[0], done.stdout, done.stderr))


keys, trust, cert = (os.path.join(out, n) for n in ("backend-keys.p12", "backend-trust.p12", "backend.crt"))

with open(os.path.join(out, "hosts"), "w") as f:
    f.write(ip + " " + " ".join(HOSTS) + "\n")
new_keys = not os.path.isfile(keys)
if new_keys:
    keytool_run("-genkeypair", "-keystore", keys, "-storetype", "PKCS12", "-storepass", PASSWORD,
                "-alias", "backend", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=" + HOSTS[0], "-ext", "SAN=" + ",".join("dns:" + h for h in HOSTS))
if new_keys or not os.path.isfile(trust):
    if os.path.isfile(trust):
        os.remove(trust)
    keytool_run("-exportcert", "-keystore", keys, "-storepass", PASSWORD, "-alias", "backend", "-rfc", "-file", cert)
    cacerts = os.path.join(java_home, "lib", "security", "cacerts")
    if os.path.isfile(cacerts):
        keytool_run("-importkeystore", "-srckeystore", cacerts, "-srcstorepass", "changeit",
                    "-destkeystore", trust, "-deststoretype", "PKCS12", "-deststorepass", PASSWORD, "-noprompt")
    keytool_run("-importcert", "-keystore", trust, "-storetype", "PKCS12", "-storepass", PASSWORD,
                "-alias", "backend", "-file", cert, "-noprompt")
